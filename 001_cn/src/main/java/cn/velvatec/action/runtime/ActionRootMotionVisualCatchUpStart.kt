/*
 * Point where visual catch-up replay starts, with its cycle.
 */
package cn.velvatec.action.runtime

data class ActionRootMotionVisualCatchUpStart(
    val position: Double,
    val cycle: Long
)
