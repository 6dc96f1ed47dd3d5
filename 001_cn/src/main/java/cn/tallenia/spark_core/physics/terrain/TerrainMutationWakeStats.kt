/*
 * Carries terrain wake counters, adding deferred mutations, bodies scanned and woken, and
 * wakeNanos to the inbox counts.
 */
package cn.tallenia.spark_core.physics.terrain

data class TerrainMutationWakeStats(
    val received: Long,
    val merged: Long,
    val deferred: Long,
    val dropped: Long,
    val pendingSections: Int,
    val bodiesScanned: Long,
    val bodiesWoken: Long,
    val wakeNanos: Long
) {
    companion object {
        /**
         * Every counter is zero.
         */
        val EMPTY = TerrainMutationWakeStats(
            received = 0L,
            merged = 0L,
            deferred = 0L,
            dropped = 0L,
            pendingSections = 0,
            bodiesScanned = 0L,
            bodiesWoken = 0L,
            wakeNanos = 0L
        )
    }
}
