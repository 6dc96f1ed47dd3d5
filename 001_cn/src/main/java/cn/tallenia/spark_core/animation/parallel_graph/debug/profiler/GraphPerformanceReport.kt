/*
 * Holds what buildReport derives from one snapshot: duration summaries per stage, active-node
 * statistics, top nodes by total time and per-phase summaries. graphId and entityId come from the
 * newest frame.
 */
package cn.tallenia.spark_core.animation.parallel_graph.debug.profiler

data class GraphPerformanceReport(
    val frameCount: Int,
    val graphId: String,
    val entityId: Int,
    val totalDuration: DurationStats,
    val updateDuration: DurationStats,
    val updatePassDuration: DurationStats,
    val evaluateDuration: DurationStats,
    val preEvaluateGap: DurationStats,
    val postEvaluateGap: DurationStats,
    val activeNodeCount: NumericStats,
    val warmFrameDuration: DurationStats,
    val slowestNodes: List<NodeDurationStats>,
    val phaseSummaries: List<PhaseDurationStats>
)
