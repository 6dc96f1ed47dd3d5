/*
 * Adds up per-stage nanosecond timings from five-stage samples, but only when the
 * spark_core.animation_five_stage_diag system property is true. It logs the average per stage in
 * microseconds once every 1200 samples. record logs one activation line on the very first sample.
 * After each report it clears the window totals, while totalSamples keeps counting.
 */
package cn.tallenia.spark_core.animation.anim

import cn.tallenia.spark_core.SparkCore

object AnimationFiveStageDiagnostics {
    /**
     * Read once when the object is initialized, so setting the property later has no effect.
     */
    private val enabled = java.lang.Boolean.getBoolean("spark_core.animation_five_stage_diag")
    private var totalSamples = 0L
    private var windowSamples = 0L
    private var captureNanos = 0L
    private var updateNanos = 0L
    private var finishUpdateNanos = 0L
    private var evaluateNanos = 0L
    private var commitNanos = 0L
    private const val LOG_INTERVAL = 1200L

    fun isEnabled(): Boolean = enabled

    /**
     * Synchronized because every counter here is shared mutable state.
     */
    @Synchronized
    fun record(timing: AnimationFiveStageTiming) {
        if (!enabled) return
        totalSamples++
        windowSamples++
        captureNanos += timing.captureNanos
        updateNanos += timing.updateNanos
        finishUpdateNanos += timing.finishUpdateNanos
        evaluateNanos += timing.evaluateNanos
        commitNanos += timing.commitNanos
        if (totalSamples == 1L) SparkCore.LOGGER.info("[AnimationFiveStage] active=true mode=serial parallel=false")
        // On the 1200th sample of a window, a capture total of 2,400,000 ns logs captureAvgUs=2.
        if (windowSamples < LOG_INTERVAL) return
        SparkCore.LOGGER.info(
            "[AnimationFiveStage] totalSamples={} windowSamples={} captureAvgUs={} updateAvgUs={} finishUpdateAvgUs={} evaluateAvgUs={} commitAvgUs={}",
            totalSamples, windowSamples,
            averageMicros(captureNanos), averageMicros(updateNanos), averageMicros(finishUpdateNanos),
            averageMicros(evaluateNanos), averageMicros(commitNanos)
        )
        windowSamples = 0L
        captureNanos = 0L
        updateNanos = 0L
        finishUpdateNanos = 0L
        evaluateNanos = 0L
        commitNanos = 0L
    }

    /**
     * Integer division truncates, so an average under 1 µs logs as 0.
     */
    private fun averageMicros(totalNanos: Long): Long =
        if (windowSamples == 0L) 0L else totalNanos / windowSamples / 1000L
}
