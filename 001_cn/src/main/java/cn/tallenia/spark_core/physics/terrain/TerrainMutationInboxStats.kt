/*
 * Counts of enqueue calls, merges and drops, plus sections still pending.
 */
package cn.tallenia.spark_core.physics.terrain

data class TerrainMutationInboxStats(
    val received: Long,
    val merged: Long,
    val dropped: Long,
    val pendingSections: Int
)
