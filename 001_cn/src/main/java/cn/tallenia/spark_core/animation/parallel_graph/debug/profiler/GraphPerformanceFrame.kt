/*
 * Records one graph's timing for one frame: phase durations in nanoseconds, active and total node
 * counts, parallelism mode, and per-node durations keyed by string.
 */
package cn.tallenia.spark_core.animation.parallel_graph.debug.profiler

import cn.tallenia.spark_core.animation.parallel_graph.ParallelismMode

/**
 * The gap fields and diagnostics have defaults, so callers that don't measure them can still build
 * a frame.
 */
data class GraphPerformanceFrame(
    val frameIndex: Long,
    val graphId: String,
    val entityId: Int,
    val updateDurationNs: Long,
    val updatePassDurationNs: Long,
    val evaluateDurationNs: Long,
    val preEvaluateGapNs: Long = 0L,
    val postEvaluateGapNs: Long = 0L,
    val totalDurationNs: Long,
    val activeNodeCount: Int,
    val totalNodeCount: Int,
    val parallelMode: ParallelismMode,
    val nodeDurationsNs: Map<String, Long>,
    val diagnostics: GraphPerformanceFrameDiagnostics = GraphPerformanceFrameDiagnostics.EMPTY,
)
