/*
 * Counts ray-query admission and outcome events and broadcast stages, and periodically logs every
 * counter, but only when the spark_core.animation_r5_r6_diag system property is true. Each public
 * recorder funnels into record. That method bumps its own counter and a shared event total, then
 * decides from that total and a shared timestamp whether to log. All state is atomic, so callers
 * on any thread can record.
 */
package cn.tallenia.spark_core.animation.parallel_graph.integration

import cn.tallenia.spark_core.SparkCore
import java.util.concurrent.atomic.AtomicLong

internal object AnimationRayQueryBroadcastDiagnostics {
    /**
     * Read once when the object initialises; Boolean.getBoolean is true only for the property
     * value "true", ignoring case, so changing the property later has no effect.
     */
    private val enabled = java.lang.Boolean.getBoolean("spark_core.animation_r5_r6_diag")
    private val events = AtomicLong()
    /**
     * System.nanoTime of the last periodic log, 0 until the first one.
     */
    private val lastLogNanos = AtomicLong()

    private val rayQueryAdmitted = AtomicLong()
    private val rayQueryRejectedSerial = AtomicLong()
    private val rayQueryRejectedNotReady = AtomicLong()
    private val rayQueryHits = AtomicLong()
    private val rayQueryMisses = AtomicLong()
    private val rayQueryInvalidated = AtomicLong()

    private val broadcastPrepared = AtomicLong()
    private val broadcastDiscarded = AtomicLong()
    private val broadcastEmpty = AtomicLong()
    private val broadcastNoDelta = AtomicLong()
    private val broadcastCommitted = AtomicLong()
    private val broadcastFullSync = AtomicLong()

    private const val EVENT_CHECK_MASK = 255L
    private const val LOG_INTERVAL_SECONDS = 10L
    private const val LOG_INTERVAL_NANOS = LOG_INTERVAL_SECONDS * 1_000_000_000L

    fun recordRayQueryAdmitted() = record(rayQueryAdmitted)
    fun recordRayQueryRejectedSerial() = record(rayQueryRejectedSerial)
    fun recordRayQueryRejectedNotReady() = record(rayQueryRejectedNotReady)
    /**
     * Each result increments exactly one of the hit and miss counters.
     */
    fun recordRayQueryResult(hit: Boolean) = record(if (hit) rayQueryHits else rayQueryMisses)
    fun recordRayQueryInvalidated() = record(rayQueryInvalidated)

    fun recordBroadcastPrepared() = record(broadcastPrepared)
    fun recordBroadcastDiscarded() = record(broadcastDiscarded)
    fun recordBroadcastEmpty() = record(broadcastEmpty)
    fun recordBroadcastNoDelta() = record(broadcastNoDelta)
    fun recordBroadcastCommitted() = record(broadcastCommitted)
    fun recordBroadcastFullSync() = record(broadcastFullSync)

    private fun record(counter: AtomicLong) {
        if (!enabled) {
            return
        }
        counter.incrementAndGet()
        val event = events.incrementAndGet()
        // Only the thread that gets event 1 logs the activation line.
        if (event == 1L) {
            SparkCore.LOGGER.info("[AnimationR5R6] active=true intervalSeconds={}", LOG_INTERVAL_SECONDS)
        }
        // Time is checked only on every 256th event: 256 and 512 pass the mask because n and 255
        // is 0, while 300 returns here.
        if ((event and EVENT_CHECK_MASK) != 0L) {
            return
        }
        val now = System.nanoTime()
        val previous = lastLogNanos.get()
        // Logs on the first check, and afterwards only once 10 seconds have passed since the last
        // log.
        if (previous != 0L && now - previous < LOG_INTERVAL_NANOS) {
            return
        }
        // If another thread updated the timestamp first, this one loses the swap and skips
        // logging, so racing threads produce one log per interval.
        if (!lastLogNanos.compareAndSet(previous, now)) {
            return
        }
        // Counters are read one by one, so the logged numbers may not come from a single instant.
        SparkCore.LOGGER.info(
            "[AnimationR5R6] events={} " +
                "r5Admitted={} r5RejectedSerial={} r5RejectedNotReady={} " +
                "r5RayHits={} r5RayMisses={} r5Invalidated={} " +
                "r6Prepared={} r6Discarded={} r6Empty={} r6NoDelta={} " +
                "r6Committed={} r6FullSync={}",
            event,
            rayQueryAdmitted.get(),
            rayQueryRejectedSerial.get(),
            rayQueryRejectedNotReady.get(),
            rayQueryHits.get(),
            rayQueryMisses.get(),
            rayQueryInvalidated.get(),
            broadcastPrepared.get(),
            broadcastDiscarded.get(),
            broadcastEmpty.get(),
            broadcastNoDelta.get(),
            broadcastCommitted.get(),
            broadcastFullSync.get(),
        )
    }
}
