/*
 * Immutable per-scope timing record holding total and maximum milliseconds, call count, per-call
 * average and frame count.
 */
package cn.tallenia.spark_core.animation.parallel_graph.debug.profiler

data class ScriptEvalBreakdownStats(
    val scope: String,
    val totalMs: Double,
    val maxMs: Double,
    val calls: Long,
    val avgUsPerCall: Double,
    val frames: Int
)
