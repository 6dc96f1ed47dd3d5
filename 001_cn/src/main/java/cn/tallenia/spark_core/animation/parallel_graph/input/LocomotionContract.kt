/*
 * Holds one immutable locomotion snapshot; as a data class it has no logic beyond generated
 * equality and copy.
 */
package cn.tallenia.spark_core.animation.parallel_graph.input

/**
 * Only velocityYawDeg may be null; every gait field is required.
 */
data class LocomotionContract(
    val hasInput: Boolean,
    val hasVelocity: Boolean,
    val moving: Boolean,
    val shouldMove: Boolean,
    val speed: Float,
    val inputMagnitude: Float,
    val velocityYawDeg: Float?,
    val inputYawDeg: Float,
    val acceleration: LocomotionAcceleration,
    val velocityBlend: VelocityBlend,
    val desiredGait: LocomotionGait,
    val allowedGait: LocomotionGait,
    val actualGait: LocomotionGait,
    val gaitAmount: Float
)
