/*
 * Holds a root-motion scale and a reason; the arrival times and required speed default to null.
 */
package cn.tallenia.spark_core.animation.parallel_graph.integration

data class PredictIkPreStartRootMotionScaleResult(
    val rootMotionScale: Float,
    val reason: String,
    val desiredArrivalTimeSec: Double? = null,
    val resolvedArrivalTimeSec: Double? = null,
    val requiredSpeed: Double? = null
)
