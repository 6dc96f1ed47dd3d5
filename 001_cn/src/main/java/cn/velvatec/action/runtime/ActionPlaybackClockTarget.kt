package cn.velvatec.action.runtime

/**
 * Snapshot of where playback should be: clip position, traversal and repetition counts, status and
 * rate.
 */
internal data class ActionPlaybackClockTarget(
    val position: Double,
    val cycle: Long,
    val status: ActionPlaybackStatus,
    val playRate: Double,
    /**
     * Repetition index within the clip, used together with the position to compute total
     * playback time.
     */
     val loopCycle: Long = cycle
)
