/*
 * Captures one state graph's current state name and tag set so parallel-graph execution can read
 * them; from turns a null controller into the shared EMPTY instance.
 */
package cn.tallenia.spark_core.animation.parallel_graph.execution

import cn.tallenia.spark_core.gas.GameplayTag
import cn.tallenia.spark_core.state_machine.graph.StateGraphController

/**
 * 并行图执行时读取到的单张状态图快照。
 */
data class StateGraphSnapshot(
    val currentStateName: String,
    val tags: Set<GameplayTag>
) {

    /**
     * 判断当前图标签中是否存在目标路径。
     *
     * @param tagPath 目标标签路径。
     * @return 若任一标签匹配则返回 `true`。
     */
    fun hasTag(tagPath: String): Boolean {
        // Wraps the path in a GameplayTag so each stored tag's matches test decides the result; an
        // empty tag set yields false.
        val queryTag = GameplayTag(tagPath)
        return tags.any { it.matches(queryTag) }
    }

    companion object {
        /** 空图状态占位实例。 */
        val EMPTY = StateGraphSnapshot("", emptySet())

        /**
         * 根据状态图控制器生成快照。
         *
         * @param controller 状态图控制器；为空时返回 [EMPTY]。
         * @return 只读状态图快照。
         */
        fun from(controller: StateGraphController?): StateGraphSnapshot {
            if (controller == null) return EMPTY
            return StateGraphSnapshot(
                currentStateName = controller.currentNode.name,
                tags = controller.tags.all()
            )
        }
    }
}
