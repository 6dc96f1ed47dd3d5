/*
 * Four directional weights (forward, backward, left, right), all defaulting to zero.
 */
package cn.tallenia.spark_core.animation.parallel_graph.input

data class VelocityBlend(
    val forward: Float = 0.0f,
    val backward: Float = 0.0f,
    val left: Float = 0.0f,
    val right: Float = 0.0f,
)
