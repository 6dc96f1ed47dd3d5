/*
 * Records per-step timings into two ring buffers that share one write index, skipping the first
 * warmup steps, and turns the filled part into sorted statistics when asked. record moves the
 * counters and writes slot recorded % capacity in both arrays at once, so a batch time and its
 * solver time always sit at the same index and the newest pair overwrites the oldest once the
 * buffer wraps. Every method is synchronized on the recorder, so record, snapshot and reset can be
 * called from different threads.
 */
package cn.tallenia.spark_core.physics.level

/**
 * Keeps the last [capacity] step timings (whole batch and the solver part) after skipping the
 * first [warmupBatches] steps, and summarizes them as average, percentiles and maximum.
 */
internal class PhysicsPerformanceRecorder(private val capacity: Int, private val warmupBatches: Int) {
    private val batchNanos = LongArray(capacity)
    private val solveNanos = LongArray(capacity)
    /**
     * Counts every record call, warmup steps included.
     */
    private var observed = 0L
    private var recorded = 0L
    private var warmupSkipped = 0
    private var peakBodies = 0

    @Synchronized
    fun record(totalNanos: Long, physicsStepNanos: Long, bodyCount: Int) {
        observed++
        if (warmupSkipped < warmupBatches) {
            warmupSkipped++
            return
        }
        // Example: with capacity 4, the call that finds recorded = 5 writes slot 1, overwriting
        // the oldest sample still kept.
        val slot = (recorded % capacity).toInt()
        batchNanos[slot] = totalNanos
        solveNanos[slot] = physicsStepNanos
        recorded++
        peakBodies = maxOf(peakBodies, bodyCount)
    }

    /** True on every [interval]-th recorded batch. */
    @Synchronized
    fun shouldLogAt(interval: Long): Boolean = interval > 0 && recorded > 0 && recorded % interval == 0L

    @Synchronized
    fun reset() {
        // The arrays are left as they are; snapshot reads only the first min(recorded, capacity)
        // slots, so old values are ignored once recorded is back to zero.
        observed = 0L
        recorded = 0L
        warmupSkipped = 0
        peakBodies = 0
    }

    @Synchronized
    fun snapshot(): PhysicsPerformanceSnapshot? {
        // Before the buffer wraps, only the first recorded slots hold data; after it wraps, every
        // slot does. Null means no step has been recorded since warmup ended.
        val samples = minOf(recorded, capacity.toLong()).toInt()
        if (samples == 0) return null
        val batch = batchNanos.copyOf(samples).sorted()
        val solve = solveNanos.copyOf(samples).sorted()
        // Nearest rank by truncation: with 100 samples, p95 picks index 99 * 95 / 100 = 94 of the
        // ascending list and p50 picks index 49.
        fun List<Long>.percentile(p: Int): Long = this[((size - 1) * p / 100)]
        return PhysicsPerformanceSnapshot(
            observedBatches = observed,
            warmupSkipped = warmupSkipped,
            recordedBatches = recorded,
            windowSamples = samples,
            capacity = capacity,
            peakBodies = peakBodies,
            batchAverageNanos = batch.sum() / samples,
            batchP50Nanos = batch.percentile(50),
            batchP95Nanos = batch.percentile(95),
            batchP99Nanos = batch.percentile(99),
            batchMaxNanos = batch.last(),
            solveAverageNanos = solve.sum() / samples,
            solveP50Nanos = solve.percentile(50),
            solveP95Nanos = solve.percentile(95),
            solveP99Nanos = solve.percentile(99),
            solveMaxNanos = solve.last(),
        )
    }
}
