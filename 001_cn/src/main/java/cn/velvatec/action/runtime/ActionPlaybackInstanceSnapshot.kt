/*
 * Holds one playback instance's id, asset id, step and blend weight; constructed only in-module.
 */
package cn.velvatec.action.runtime

data class ActionPlaybackInstanceSnapshot internal constructor(
    val instanceId: PlaybackInstanceId,
    val assetId: String,
    val step: ActionPlaybackStep,
    val blendWeight: Double,
)
