package cn.velvatec.action.runtime

/** 当前 action 时间对应的动画总线采样。 */
data class ActionAnimationSequenceSample(
    val segment: ActionAnimationSequenceSegment,
    val localTime: Double,
    val holdingTail: Boolean,
)
