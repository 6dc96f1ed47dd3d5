/*
 * Combines child conditions with logical OR.
 */
package cn.tallenia.spark_core.debug.taint

/**
 * 逻辑或节点
 */
data class OrCondition(val parts: List<ConditionNode>) : ConditionNode {
    override fun eval(target: Any?): Boolean {
        // Stops at the first part that is true; an empty parts list yields false.
        return parts.any { it.eval(target) }
    }
}
