/*
 * Pairs a class-name wildcard and a method-name wildcard with an optional condition;
 * matchesClassAndMethod requires both patterns to match and ignores the condition.
 */
package cn.tallenia.spark_core.debug.taint

/**
 * 过滤器
 *
 * 按类名模式与方法名模式匹配目标方法，并可附带实例条件。
 */
data class TaintFilter(
    val classPattern: WildcardPattern,
    val methodPattern: WildcardPattern,
    /**
     * 表达式条件。
     * 为 null 表示不进行条件过滤。
     */
    val condition: ConditionEvaluator?
) {
    fun matchesClassAndMethod(className: String, methodName: String): Boolean =
        classPattern.matchesClassName(className) &&
                methodPattern.matches(methodName)
}
