/*
 * Ties an instance snapshot to a frame key and freshness flag, exposing its step.
 */
package cn.velvatec.action.runtime

data class ActionPlaybackFrameSnapshot(
    val frameKey: ActionPlaybackFrameKey,
    val instance: ActionPlaybackInstanceSnapshot,
    val fresh: Boolean,
) {
    val step: ActionPlaybackStep
        get() = instance.step
}
