/*
 * Pairs an observed progress value with an initial movement distance.
 */
package cn.tallenia.spark_core.animation.parallel_graph.integration

data class PredictIkFreshTakeoverBootstrapProjection(
    val observedProgress: Float,
    val initialMovementDistance: Double
)
