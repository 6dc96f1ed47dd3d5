/*
 * Checks lifecycle counters for consistency: added minus removed must equal live, and drained also
 * needs zero live.
 */
package cn.tallenia.spark_core.physics.level

data class PhysicsWorldLifecycleSnapshot(
    val added: Long,
    val removed: Long,
    val live: Int,
) {
    val expectedLive: Long
        get() = added - removed

    val accounted: Boolean
        get() = added >= 0L && removed >= 0L && removed <= added && expectedLive == live.toLong()

    val drained: Boolean
        get() = accounted && live == 0

    /**
     * The first matching rule wins; e.g. added 5, removed 3, live 1 gives live_count_mismatch.
     */
    val reason: String
        get() = when {
            added < 0L || removed < 0L || live < 0 -> "negative_counter"
            removed > added -> "removed_exceeds_added"
            expectedLive != live.toLong() -> "live_count_mismatch"
            live > 0 -> "live_objects_remaining"
            else -> "balanced"
        }
}
