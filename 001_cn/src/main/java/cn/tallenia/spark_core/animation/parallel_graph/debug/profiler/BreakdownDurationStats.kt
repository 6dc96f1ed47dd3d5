/*
 * Summarises one keyed breakdown as summed and peak milliseconds plus a sample count.
 */
package cn.tallenia.spark_core.animation.parallel_graph.debug.profiler

data class BreakdownDurationStats(
    val key: String,
    val totalMs: Double,
    val maxMs: Double,
    val samples: Int,
)
