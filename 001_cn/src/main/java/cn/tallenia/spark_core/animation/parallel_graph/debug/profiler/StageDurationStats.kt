/*
 * Immutable record of a named stage's total and maximum milliseconds and its sample count.
 */
package cn.tallenia.spark_core.animation.parallel_graph.debug.profiler

data class StageDurationStats(
    val stageName: String,
    val totalMs: Double,
    val maxMs: Double,
    val samples: Int
)
