/*
 * Holds forward and left acceleration components, both defaulting to zero.
 */
package cn.tallenia.spark_core.animation.parallel_graph.input

data class LocomotionAcceleration(
    val forward: Float = 0f,
    val left: Float = 0f
)
