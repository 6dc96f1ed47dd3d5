/*
 * Counts batch admission decisions, small-batch flushes and parallel batches separately for each
 * side string, and only when a system property enables it. Each record method fetches or creates
 * that side's window, updates its counters while holding the window's own lock, and then calls
 * maybeLog. maybeLog writes the totals and resets them once at least ten seconds have passed since
 * the window started. Windows live in a concurrent map, so different sides never share a lock.
 */
package cn.tallenia.spark_core.animation.anim

import cn.tallenia.spark_core.SparkCore
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap

object AnimationCrossEntityBatchAdmissionDiagnostics {

    /**
     * Mutable counters for one side. The reasons array has one slot per
     * AnimationBatchAdmissionReason entry, indexed by the entry's ordinal.
     */
    private data class Window(
        var startedNanos: Long,
        var decisions: Long = 0L,
        var parallelBatches: Long = 0L,
        var parallelEntities: Long = 0L,
        var smallBatchFlushes: Long = 0L,
        var smallBatchEntities: Long = 0L,
        val reasons: LongArray = LongArray(AnimationBatchAdmissionReason.entries.size),
    )

    /**
     * This is read once at class initialisation. Boolean.getBoolean returns true only when the
     * property equals "true", ignoring case, so later changes to the property have no effect.
     */
    private val enabled = java.lang.Boolean.getBoolean("spark_core.animation_parallel_validation_diag")
    private val windows = ConcurrentHashMap<String, Window>()

    fun isEnabled(): Boolean = enabled

    internal fun recordAdmission(side: String, reason: AnimationBatchAdmissionReason, nowNanos: Long = System.nanoTime()) {
        if (!enabled) {
            return
        }
        // The first call for a side creates its window with startedNanos set to that call's
        // nowNanos, so the ten-second interval counts from the first record call.
        val window = window(side, nowNanos)
        // The counters, the interval check and the reset all happen under this lock, so a
        // concurrent record call cannot update a window while it is being logged and cleared.
        synchronized(window) {
            window.decisions++
            window.reasons[reason.ordinal]++
            maybeLog(side, window, nowNanos)
        }
    }

    fun recordSmallBatch(side: String, entityCount: Int, nowNanos: Long = System.nanoTime()) {
        if (!enabled) {
            return
        }
        val window = window(side, nowNanos)
        synchronized(window) {
            window.smallBatchFlushes++
            window.smallBatchEntities += entityCount
            maybeLog(side, window, nowNanos)
        }
    }

    fun recordParallelBatch(side: String, entityCount: Int, nowNanos: Long = System.nanoTime()) {
        if (!enabled) {
            return
        }
        val window = window(side, nowNanos)
        synchronized(window) {
            window.parallelBatches++
            window.parallelEntities += entityCount
            maybeLog(side, window, nowNanos)
        }
    }

    private fun window(side: String, nowNanos: Long): Window = windows.getOrPut(side) { Window(nowNanos) }

    /**
     * This runs only inside a record call, so a side that stops recording is never logged.
     * windowSeconds can therefore exceed ten. For example, a window started at 0 and checked at
     * 12_500_000_000 logs windowSeconds=12.500.
     */
    private fun maybeLog(side: String, window: Window, nowNanos: Long) {
        val elapsedNanos = nowNanos - window.startedNanos
        if (elapsedNanos < LOG_INTERVAL_NANOS) {
            return
        }
        // Only reasons with a nonzero count are listed, in enum order, as label=count joined by
        // commas. An empty result is logged as "none".
        val reasons = AnimationBatchAdmissionReason.entries.mapNotNull { reason ->
            val count = window.reasons[reason.ordinal]
            if (count == 0L) null else "${reason.label}=$count"
        }.joinToString(",")
        SparkCore.LOGGER.info(
            "[AnimationBatchAdmission] side={} windowSeconds={} decisions={} parallelBatches={} parallelEntities={} smallBatchFlushes={} smallBatchEntities={} reasons={}",
            side,
            String.format(Locale.ROOT, "%.3f", elapsedNanos.toDouble() / NANOS_PER_SECOND),
            window.decisions,
            window.parallelBatches,
            window.parallelEntities,
            window.smallBatchFlushes,
            window.smallBatchEntities,
            reasons.ifEmpty { "none" },
        )
        // The next window starts at the logging call's time rather than at the previous start plus
        // ten seconds.
        window.startedNanos = nowNanos
        window.decisions = 0L
        window.parallelBatches = 0L
        window.parallelEntities = 0L
        window.smallBatchFlushes = 0L
        window.smallBatchEntities = 0L
        window.reasons.fill(0L)
    }

    private const val NANOS_PER_SECOND = 1_000_000_000L
    private const val LOG_INTERVAL_NANOS = 10_000_000_000L
}
