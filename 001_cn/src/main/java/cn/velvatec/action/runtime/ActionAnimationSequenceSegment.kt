package cn.velvatec.action.runtime

import java.util.UUID

data class ActionAnimationSequenceSegment(
    val id: UUID,
    val animationName: String,
    val startTime: Double,
    val duration: Double,
    val speedMultiplier: Double = 1.0
) {
    /**
     * End on the timeline, e.g. start 2.0 with duration 1.5 ends at 3.5; speedMultiplier does not
     * affect it.
     */
    val endTime: Double
        get() = startTime + duration

    // Length of source animation time covered when played at speedMultiplier for duration
    val sourceDuration: Double
        get() = duration * speedMultiplier
}
