/*
 * Groups the inputs for a root-motion lock before a path starts: distance to the path start,
 * current speed, and optional left and right foot-down times. It also carries the cycle length,
 * root-motion scale bounds, deadzone, minimum speed, and an optional preferred foot with its
 * switch penalty.
 */
package cn.tallenia.spark_core.animation.parallel_graph.integration

data class PredictIkPreStartRootMotionLockInput(
    val distanceToPathStart: Double,
    val currentSpeed: Double,
    val leftFootDownTimeSec: Double?,
    val rightFootDownTimeSec: Double?,
    val cycleDurationSec: Double,
    val rootMotionScaleMin: Float,
    val rootMotionScaleMax: Float,
    val deadzone: Float,
    val minSpeed: Double,
    val preferredFoot: String? = null,
    val preferredFootSwitchPenaltySec: Double = 0.0,
    val maxCycleOffset: Int = 1
)
