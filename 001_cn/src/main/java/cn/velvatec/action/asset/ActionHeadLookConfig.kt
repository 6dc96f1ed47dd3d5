package cn.velvatec.action.asset

/**
 * How much of the head pose comes from the animation over time; null leaves head look unchanged.
 */
data class ActionHeadLookConfig(
    val animationWeightCurve: ActionBlendConfig? = null,
)
