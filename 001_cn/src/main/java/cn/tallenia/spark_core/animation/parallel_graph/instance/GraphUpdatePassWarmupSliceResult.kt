/*
 * Result of one pass warmup slice: whether it completed, the layer and node index to resume from,
 * and how many nodes it processed.
 */
package cn.tallenia.spark_core.animation.parallel_graph.instance

data class GraphUpdatePassWarmupSliceResult(
    val complete: Boolean,
    val nextLayerIndex: Int,
    val nextNodeIndex: Int,
    val processedNodes: Int,
)
