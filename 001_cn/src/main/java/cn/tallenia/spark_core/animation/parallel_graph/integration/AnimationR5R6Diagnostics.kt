package cn.tallenia.spark_core.animation.parallel_graph.integration

import cn.tallenia.spark_core.SparkCore
import java.util.concurrent.atomic.AtomicLong

internal object AnimationR5R6Diagnostics {
    /**
     * Read once at class load from the JVM system property, so it cannot be toggled at runtime.
     */
    private val enabled = java.lang.Boolean.getBoolean("spark_core.animation_r5_r6_diag")
    private val events = AtomicLong()
    private val lastLogNanos = AtomicLong()

    private val r5Admitted = AtomicLong()
    private val r5RejectedSerial = AtomicLong()
    private val r5RejectedNotReady = AtomicLong()
    private val r5RayHits = AtomicLong()
    private val r5RayMisses = AtomicLong()
    private val r5Invalidated = AtomicLong()

    private val r6Prepared = AtomicLong()
    private val r6Discarded = AtomicLong()
    private val r6Empty = AtomicLong()
    private val r6NoDelta = AtomicLong()
    private val r6Committed = AtomicLong()
    private val r6FullSync = AtomicLong()

    /**
     * The time check runs only when the event count is a multiple of 256, keeping nanoTime off
     * most calls.
     */
    private const val EVENT_CHECK_MASK = 255L
    private const val LOG_INTERVAL_SECONDS = 10L
    private const val LOG_INTERVAL_NANOS = LOG_INTERVAL_SECONDS * 1_000_000_000L

    fun recordR5Admitted() = record(r5Admitted)
    fun recordR5RejectedSerial() = record(r5RejectedSerial)
    fun recordR5RejectedNotReady() = record(r5RejectedNotReady)
    fun recordR5RayResult(hit: Boolean) = record(if (hit) r5RayHits else r5RayMisses)
    fun recordR5Invalidated() = record(r5Invalidated)

    fun recordR6Prepared() = record(r6Prepared)
    fun recordR6Discarded() = record(r6Discarded)
    fun recordR6Empty() = record(r6Empty)
    fun recordR6NoDelta() = record(r6NoDelta)
    fun recordR6Committed() = record(r6Committed)
    fun recordR6FullSync() = record(r6FullSync)

    private fun record(counter: AtomicLong) {
        if (!enabled) {
            return
        }
        counter.incrementAndGet()
        val event = events.incrementAndGet()
        // The first recorded event logs that diagnostics are active.
        if (event == 1L) {
            SparkCore.LOGGER.info("[AnimationR5R6] active=true intervalSeconds={}", LOG_INTERVAL_SECONDS)
        }
        if ((event and EVENT_CHECK_MASK) != 0L) {
            return
        }
        val now = System.nanoTime()
        val previous = lastLogNanos.get()
        // A zero previous time means nothing has been logged yet, so the first check always logs.
        if (previous != 0L && now - previous < LOG_INTERVAL_NANOS) {
            return
        }
        // Only the thread that wins the compare-and-set logs; the others skip this interval.
        if (!lastLogNanos.compareAndSet(previous, now)) {
            return
        }
        // Counters are read separately, so the values in one line need not be a consistent set.
        SparkCore.LOGGER.info(
            "[AnimationR5R6] events={} " +
                "r5Admitted={} r5RejectedSerial={} r5RejectedNotReady={} " +
                "r5RayHits={} r5RayMisses={} r5Invalidated={} " +
                "r6Prepared={} r6Discarded={} r6Empty={} r6NoDelta={} " +
                "r6Committed={} r6FullSync={}",
            event,
            r5Admitted.get(),
            r5RejectedSerial.get(),
            r5RejectedNotReady.get(),
            r5RayHits.get(),
            r5RayMisses.get(),
            r5Invalidated.get(),
            r6Prepared.get(),
            r6Discarded.get(),
            r6Empty.get(),
            r6NoDelta.get(),
            r6Committed.get(),
            r6FullSync.get(),
        )
    }
}
