package cn.tallenia.spark_core.physics.level

/**
 * Physics batch performance snapshot.
 *
 * @property observedBatches Total physics batches observed.
 * @property warmupSkipped Batches skipped before warm-up measurements are recorded.
 * @property recordedBatches Batches included in the summary statistics.
 * @property windowSamples Number of samples currently held by the sampling window.
 * @property capacity Physics batch capacity currently allocated.
 * @property peakBodies Peak body count observed across processed batches.
 * @property batchAverageNanos Average physics batch wall time in nanoseconds.
 * @property batchP50Nanos p50 physics batch wall time in nanoseconds.
 * @property batchP95Nanos p95 physics batch wall time in nanoseconds.
 * @property batchP99Nanos p99 physics batch wall time in nanoseconds.
 * @property batchMaxNanos Peak physics batch wall time in nanoseconds.
 * @property solveAverageNanos Average solve wall time in nanoseconds.
 * @property solveP50Nanos p50 solve wall time in nanoseconds.
 * @property solveP95Nanos p95 solve wall time in nanoseconds.
 * @property solveP99Nanos p99 solve wall time in nanoseconds.
 * @property solveMaxNanos Peak solve wall time in nanoseconds.
 */
data class PhysicsPerformanceSnapshot(
    val observedBatches: Long,
    val warmupSkipped: Int,
    val recordedBatches: Long,
    val windowSamples: Int,
    val capacity: Int,
    val peakBodies: Int,
    val batchAverageNanos: Long,
    val batchP50Nanos: Long,
    val batchP95Nanos: Long,
    val batchP99Nanos: Long,
    val batchMaxNanos: Long,
    val solveAverageNanos: Long,
    val solveP50Nanos: Long,
    val solveP95Nanos: Long,
    val solveP99Nanos: Long,
    val solveMaxNanos: Long
)
