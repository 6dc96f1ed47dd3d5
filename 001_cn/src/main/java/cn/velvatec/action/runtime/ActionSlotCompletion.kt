/*
 * Pairs a group id with the set of retired outgoing playback instance ids.
 */
package cn.velvatec.action.runtime

data class ActionSlotCompletion(
    val groupId: String,
    val retiredOutgoingInstanceIds: Set<PlaybackInstanceId>
)
