/*
 * Module-internal immutable value holding a request sequence, game tick, request time in
 * nanoseconds and world epoch.
 */
package cn.tallenia.spark_core.physics.level

internal data class PhysicsStepRequest(
    val requestSequence: Long,
    val gameTick: Long,
    val requestedAtNanos: Long,
    val worldEpoch: Long,
)
