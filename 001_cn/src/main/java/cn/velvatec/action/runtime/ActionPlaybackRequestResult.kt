/*
 * Reports a playback request's instance, session, interrupted and started steps, and whether it
 * was created.
 */
package cn.velvatec.action.runtime

data class ActionPlaybackRequestResult internal constructor(
    val instanceId: PlaybackInstanceId,
    val session: ActionPlaybackSession,
    val interruptedStep: ActionPlaybackStep?,
    val startedStep: ActionPlaybackStep?,
    val created: Boolean,
)
