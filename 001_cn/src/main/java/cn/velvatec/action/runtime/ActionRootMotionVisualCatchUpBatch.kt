/*
 * Splits ranges into those consumed now and those left.
 */
package cn.velvatec.action.runtime

data class ActionRootMotionVisualCatchUpBatch(
    val consumed: List<ActionAnimationSequenceRange>,
    val remaining: List<ActionAnimationSequenceRange>
)
