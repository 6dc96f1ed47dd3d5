/*
 * Time span within one cycle; endsCycle marks that the span reached the end.
 */
package cn.velvatec.action.runtime

data class ActionTimelineSegment(
    val from: Double,
    val to: Double,
    val cycle: Long,
    val endsCycle: Boolean,
)
