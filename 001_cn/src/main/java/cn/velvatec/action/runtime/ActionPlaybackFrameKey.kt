/*
 * Value key for a playback frame; equality compares all three counters.
 */
package cn.velvatec.action.runtime

data class ActionPlaybackFrameKey(
    val physicsTick: Long,
    val graphLifecycleFrame: Long,
    val fallbackSequence: Long = 0L,
)
