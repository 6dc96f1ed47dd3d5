/*
 * Groups distance, speed, timing, scale bounds, deadzone and minimum speed into one value; no
 * field has a default.
 */
package cn.tallenia.spark_core.animation.parallel_graph.integration

data class PredictIkPreStartRootMotionScaleInput(
    val distanceToPathStart: Double,
    val currentSpeed: Double,
    val timeToLockedEventSec: Double,
    val rootMotionScaleMin: Float,
    val rootMotionScaleMax: Float,
    val deadzone: Float,
    val minSpeed: Double
)
