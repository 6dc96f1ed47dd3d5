/*
 * Result of one warmup slice: whether it completed and how many nodes it processed.
 */
package cn.tallenia.spark_core.animation.parallel_graph.instance

data class GraphUpdateWarmupSliceResult(
    val complete: Boolean,
    val processedNodes: Int,
)
