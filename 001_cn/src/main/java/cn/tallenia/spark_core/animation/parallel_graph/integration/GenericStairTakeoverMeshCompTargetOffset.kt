/*
 * Immutable value record carrying a vertical offset with lift and drop amounts; only offsetY,
 * plannedLiftY and capsuleLiftY are required, others default.
 */
package cn.tallenia.spark_core.animation.parallel_graph.integration

/**
 * The distance fields default to NaN, so any comparison with them is false; test them with isNaN
 * before using them.
 */
data class GenericStairTakeoverMeshCompTargetOffset(
    val offsetY: Double,
    val plannedLiftY: Double,
    val capsuleLiftY: Double,
    val plannedDropY: Double = 0.0,
    val descentPressY: Double = 0.0,
    val descentDesiredDropY: Double = 0.0,
    val descentPressAheadLimitY: Double = Double.NaN,
    val descentRemainingPlanarDistance: Double = Double.NaN,
    val descentContactDistance: Double = Double.NaN,
    val descentPressStartDistance: Double = Double.NaN,
    val descentEdgeDistance: Double = Double.NaN,
    val descentContactDelayDistance: Double = Double.NaN,
    val clipped: Boolean = false,
)
