package cn.velvatec.action.runtime

/**
 * A single playback event with the time and cycle at which it was triggered,
 * plus optional jump and section details.
 */
data class ActionPlaybackEvent(
    val signal: ActionPlaybackSignal,
    override val time: Double,
    override val cycle: Long,
    /** Time before the jump; null for events that are not jumps. */
    val jumpFromTime: Double? = null,
    /** Cause of the jump; null for events that are not jumps. */
    val jumpCause: ActionPlaybackJumpCause? = null,
    /** Source section of a section transition, if any. */
    val sourceSectionName: String? = null,
    /** Target section of a section transition, if any. */
    val targetSectionName: String? = null,
) : ActionRuntimeEvent
