package cn.velvatec.action.runtime

/**
 * Playback interval and cycle counter.
 */
data class ActionPlaybackRange(
    val from: Double,
    val to: Double,
    val cycle: Long,
)
