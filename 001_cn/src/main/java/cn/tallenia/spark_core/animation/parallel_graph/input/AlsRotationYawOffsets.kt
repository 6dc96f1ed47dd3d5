/*
 * Holds one yaw offset per movement direction, each defaulting to 0.
 */
package cn.tallenia.spark_core.animation.parallel_graph.input

data class AlsRotationYawOffsets(
    val forward: Float = 0.0f,
    val backward: Float = 0.0f,
    val left: Float = 0.0f,
    val right: Float = 0.0f
)
