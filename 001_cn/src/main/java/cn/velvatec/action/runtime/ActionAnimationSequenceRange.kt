/*
 * Describes the part of one segment's source time covered in one cycle; its members convert
 * between timeline and source time by dividing or multiplying by the segment's speedMultiplier.
 */
package cn.velvatec.action.runtime

/** 某一周期内单个片段的局部动画区间。 */
data class ActionAnimationSequenceRange(
    val segment: ActionAnimationSequenceSegment,
    val fromLocalTime: Double,
    val toLocalTime: Double,
    val cycle: Long,
) {
    val timelineDuration: Double
        get() = (toLocalTime - fromLocalTime).coerceAtLeast(0.0) / segment.speedMultiplier

    fun sourceTimeAfterTimelineDuration(duration: Double): Double {
        return (fromLocalTime + duration.coerceAtLeast(0.0) * segment.speedMultiplier)
            .coerceIn(fromLocalTime, toLocalTime)
    }
}
