/*
 * Holds duration and node-count figures, with getters that turn each duration into milliseconds by
 * dividing it by 1,000,000.
 */
package cn.tallenia.spark_core.animation.parallel_graph.debug

/** 性能数据 */
data class PerformanceData(
    val updateDuration: Long,
    val evaluateDuration: Long,
    val totalDuration: Long,
    val activeNodeCount: Int,
    val totalNodeCount: Int
) {
    /**
     * Double division keeps fractions: 1,500,000 gives 1.5.
     */
    val totalDurationMs: Double get() = totalDuration / 1_000_000.0
    val updateDurationMs: Double get() = updateDuration / 1_000_000.0
    val evaluateDurationMs: Double get() = evaluateDuration / 1_000_000.0
}
