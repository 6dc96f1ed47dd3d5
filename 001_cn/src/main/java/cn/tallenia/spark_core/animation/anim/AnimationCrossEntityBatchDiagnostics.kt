/*
 * Adds up per-batch stage timings for each side and source pair, and logs an activation line the
 * first time a pair appears. After every 1,200 batches for a pair, it logs the average
 * microseconds each stage took per batch and then starts that pair over. All state lives in plain
 * linked collections, and record is the only method that touches them, under @Synchronized.
 */
package cn.tallenia.spark_core.animation.anim

import cn.tallenia.spark_core.SparkCore

object AnimationCrossEntityBatchDiagnostics {

    private data class Window(
        var batches: Long = 0,
        var entities: Long = 0,
        var captureNanos: Long = 0,
        var updateBarrierNanos: Long = 0,
        var finishUpdateNanos: Long = 0,
        var evaluateBarrierNanos: Long = 0,
        var commitNanos: Long = 0,
    )

    private val enabled = java.lang.Boolean.getBoolean("spark_core.animation_batch_diag")
    /**
     * These collections are not thread-safe on their own. They are only used inside the
     * synchronized record method.
     */
    private val windows = linkedMapOf<String, Window>()
    /**
     * Keys are never removed, so the activation line is logged once per side and source pair for
     * the life of the process.
     */
    private val activeSources = linkedSetOf<String>()
    /**
     * This threshold is a number of batches, not a time span.
     */
    private const val LOG_INTERVAL = 1_200L

    val isEnabled: Boolean
        get() = enabled

    @Synchronized
    fun record(timing: AnimationCrossEntityBatchTiming) {
        if (!enabled) return
        val key = "${timing.side}:${timing.source}"
        val window = windows.getOrPut(key) { Window() }
        window.batches++
        window.entities += timing.batchSize
        window.captureNanos += timing.captureNanos
        window.updateBarrierNanos += timing.updateBarrierNanos
        window.finishUpdateNanos += timing.finishUpdateNanos
        window.evaluateBarrierNanos += timing.evaluateBarrierNanos
        window.commitNanos += timing.commitNanos
        if (activeSources.add(key)) {
            SparkCore.LOGGER.info(
                "[AnimationCrossEntityBatch] source={} side={} active=true parallelStages=update,evaluate",
                timing.source,
                timing.side,
            )
        }
        // Below 1,200 batches the call only adds to the totals.
        if (window.batches < LOG_INTERVAL) return

        SparkCore.LOGGER.info(
            "[AnimationCrossEntityBatch] source={} side={} batches={} entities={} captureAvgUs={} updateBarrierAvgUs={} finishUpdateAvgUs={} evaluateBarrierAvgUs={} commitAvgUs={}",
            timing.source,
            timing.side,
            window.batches,
            window.entities,
            averageMicros(window.captureNanos, window.batches),
            averageMicros(window.updateBarrierNanos, window.batches),
            averageMicros(window.finishUpdateNanos, window.batches),
            averageMicros(window.evaluateBarrierNanos, window.batches),
            averageMicros(window.commitNanos, window.batches),
        )
        // The key gets a new zeroed Window, so the next log again covers exactly 1,200 batches.
        windows[key] = Window()
    }

    private fun averageMicros(totalNanos: Long, batches: Long): Long {
        // Both divisions are integer divisions and round down. For example, 3_000_000 ns over
        // 1,200 batches gives 2,500 ns, which is logged as 2 µs. The zero check avoids dividing by
        // zero.
        return if (batches == 0L) 0L else (totalNanos / batches) / 1_000L
    }
}
