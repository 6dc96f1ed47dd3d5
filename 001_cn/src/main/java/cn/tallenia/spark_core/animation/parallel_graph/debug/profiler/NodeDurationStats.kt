/*
 * Holds one node's summed and peak milliseconds, and how many frames reported it.
 */
package cn.tallenia.spark_core.animation.parallel_graph.debug.profiler

data class NodeDurationStats(
    val nodeId: String,
    val totalMs: Double,
    val maxMs: Double,
    val samples: Int
)
