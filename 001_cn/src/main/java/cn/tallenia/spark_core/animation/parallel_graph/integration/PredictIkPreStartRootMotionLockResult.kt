/*
 * Holds a root-motion scale and a reason string; the foot, timing, speed and error fields default
 * to null, and cycleOffset defaults to 0.
 */
package cn.tallenia.spark_core.animation.parallel_graph.integration

data class PredictIkPreStartRootMotionLockResult(
    val rootMotionScale: Float,
    val reason: String,
    val chosenFoot: String? = null,
    val chosenLandingTimeSec: Double? = null,
    val desiredArrivalTimeSec: Double? = null,
    val resolvedArrivalTimeSec: Double? = null,
    val requiredSpeed: Double? = null,
    val arrivalErrorSec: Double? = null,
    val cycleOffset: Int = 0
)
