/*
 * Holds a movement vector as local forward and left components.
 */
package cn.tallenia.spark_core.animation.parallel_graph.input

data class LocalLocomotionAxes(
    val forward: Float,
    val left: Float,
)
