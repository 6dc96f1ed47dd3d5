package cn.tallenia.spark_core.physics.level

/**
 * Counts physics-thread crashes since the last completed step; recovery stops after
 * [maxConsecutiveFailures] crashes in a row.
 */
internal class PhysicsCrashRecoveryTracker(private val maxConsecutiveFailures: Int = 3) {
    @Volatile
    private var consecutiveFailures = 0

    @Synchronized
    fun recordFailureAndShouldRestart(): Boolean {
        // With the default of 3, the first three crashes in a row allow a restart and the fourth
        // does not.
        consecutiveFailures++
        return consecutiveFailures <= maxConsecutiveFailures
    }

    fun recordSuccess() {
        consecutiveFailures = 0
    }

    fun reset() {
        consecutiveFailures = 0
    }
}
