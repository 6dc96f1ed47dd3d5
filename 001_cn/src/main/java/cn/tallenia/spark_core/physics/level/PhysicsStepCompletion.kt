/*
 * Immutable value linking a request sequence, game tick and world epoch to completion time and
 * substep count.
 */
package cn.tallenia.spark_core.physics.level

data class PhysicsStepCompletion(
    val requestSequence: Long,
    val gameTick: Long,
    val worldEpoch: Long,
    val completedAtNanos: Long,
    val physicsStepSequence: Long,
    val substeps: Int,
)
