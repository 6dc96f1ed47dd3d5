/*
 * Plain data holder that copies three durations and two node counts out of a PerformanceData
 * snapshot.
 */
package cn.tallenia.spark_core.animation.parallel_graph.debug.server

import cn.tallenia.spark_core.animation.parallel_graph.debug.PerformanceData

data class PerformanceDto(
    val updateDuration: Long,
    val evaluateDuration: Long,
    val totalDuration: Long,
    val activeNodeCount: Int,
    val totalNodeCount: Int,
) {
    companion object {
        /**
         * Copies all five fields one-to-one by name, with no unit change or rounding of the
         * durations.
         */
        fun from(data: PerformanceData): PerformanceDto {
            return PerformanceDto(
                updateDuration = data.updateDuration,
                evaluateDuration = data.evaluateDuration,
                totalDuration = data.totalDuration,
                activeNodeCount = data.activeNodeCount,
                totalNodeCount = data.totalNodeCount,
            )
        }
    }
}
