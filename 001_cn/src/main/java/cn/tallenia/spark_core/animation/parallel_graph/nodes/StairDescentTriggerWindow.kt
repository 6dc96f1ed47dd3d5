package cn.tallenia.spark_core.animation.parallel_graph.nodes

/** 一个下楼跳的触发窗口。 */
data class StairDescentTriggerWindow(
    val halfCollisionLength: Double,
    val remainingContactFraction: Double,
    val startEdgeDistance: Double,
)
