/*
 * Holds one layer's execution record (its index, node ids and duration) as a plain data class,
 * filled field by field from LayerExecutionData by the companion's from factory.
 */
package cn.tallenia.spark_core.animation.parallel_graph.debug.server

import cn.tallenia.spark_core.animation.parallel_graph.debug.LayerExecutionData

/**
 * 内部 DTO：层执行信息
 */
data class LayerDto(
    val layerIndex: Int,
    val nodeIds: List<String>,
    val duration: Long
) {
    companion object {
        fun from(data: LayerExecutionData) = LayerDto(
            layerIndex = data.layerIndex,
            nodeIds = data.nodeIds,
            duration = data.duration
        )
    }
}
