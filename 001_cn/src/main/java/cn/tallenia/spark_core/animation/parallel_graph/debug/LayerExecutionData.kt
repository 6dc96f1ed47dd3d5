package cn.tallenia.spark_core.animation.parallel_graph.debug

/**
 * 层执行数据
 */
data class LayerExecutionData(
    val layerIndex: Int,
    val nodeIds: List<String>,
    val duration: Long
)
