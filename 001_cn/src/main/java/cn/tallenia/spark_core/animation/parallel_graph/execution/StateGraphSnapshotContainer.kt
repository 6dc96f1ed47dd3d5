package cn.tallenia.spark_core.animation.parallel_graph.execution

import cn.tallenia.spark_core.state_machine.graph.StateGraphController

/**
 * 多张状态图的只读快照集合。
 */
data class StateGraphSnapshotContainer(
    private val snapshots: Map<String, StateGraphSnapshot> = emptyMap()
) {

    /**
     * 按图 ID 读取对应快照。
     *
     * @param graphId 状态图唯一标识。
     * @return 对应快照；不存在时返回 `null`。
     */
    fun get(graphId: String): StateGraphSnapshot? = snapshots[graphId]

    /**
     * 获取目标状态图当前所在的状态名。
     *
     * @param graphId 状态图唯一标识。
     * @return 当前状态名；不存在时返回 `null`。
     */
    fun getCurrentState(graphId: String): String? =
        snapshots[graphId]?.currentStateName

    /**
     * 判断目标状态图的当前标签中是否存在给定路径。
     *
     * @param graphId 状态图唯一标识。
     * @param tagPath 目标标签路径。
     * @return 存在匹配标签时返回 `true`。
     */
    fun hasTag(graphId: String, tagPath: String): Boolean =
        snapshots[graphId]?.hasTag(tagPath) ?: false

    companion object {
        /** 空快照容器。 */
        val EMPTY = StateGraphSnapshotContainer()

        /**
         * 遍历状态图控制器并生成只读快照集合。
         *
         * @param controllers 状态图 ID 到控制器实例的映射。
         * @return 对应的只读快照容器。
         */
        fun from(controllers: Map<String, StateGraphController>): StateGraphSnapshotContainer {
            // Every graph ID keeps its own entry; an empty map gives a container where every
            // lookup returns null and hasTag returns false.
            val snapshots = controllers.mapValues { StateGraphSnapshot.from(it.value) }
            return StateGraphSnapshotContainer(snapshots)
        }
    }
}
