/*
 * Pairs one playback instance id with its weight, compared by value.
 */
package cn.velvatec.action.runtime

data class ActionSlotInstanceWeight(
    val instanceId: PlaybackInstanceId,
    val weight: Double
)
