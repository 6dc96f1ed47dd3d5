/*
 * Outcome of offering a playback instance to a slot: whether it was accepted, and which instances
 * leave or are retired.
 */
package cn.velvatec.action.runtime

data class ActionSlotReplacement(
    val accepted: Boolean,
    val groupId: String,
    val slotId: String,
    val incomingInstanceId: PlaybackInstanceId,
    val outgoingInstanceIds: Set<PlaybackInstanceId>,
    val retiredInstanceIds: Set<PlaybackInstanceId> = emptySet(),
)
