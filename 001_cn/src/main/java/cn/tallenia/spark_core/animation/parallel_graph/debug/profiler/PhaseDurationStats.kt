/*
 * Immutable value record for one phase: three frame counts plus separate DurationStats for total,
 * update, evaluate and the gaps before and after evaluate.
 */
package cn.tallenia.spark_core.animation.parallel_graph.debug.profiler

data class PhaseDurationStats(
    val phase: String,
    val frameCount: Int,
    val movedFrameCount: Int,
    val blendSpaceFrameCount: Int,
    val totalDuration: DurationStats,
    val updateDuration: DurationStats,
    val evaluateDuration: DurationStats,
    val preEvaluateGap: DurationStats,
    val postEvaluateGap: DurationStats
)
