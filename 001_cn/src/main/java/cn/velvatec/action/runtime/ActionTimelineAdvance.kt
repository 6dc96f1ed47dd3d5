/*
 * Result of one advance: the covered segments and whether ONCE playback finished.
 */
package cn.velvatec.action.runtime

data class ActionTimelineAdvance(
    val segments: List<ActionTimelineSegment>,
    val completed: Boolean,
)
