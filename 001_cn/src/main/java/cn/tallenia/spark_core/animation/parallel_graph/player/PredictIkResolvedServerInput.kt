/*
 * Holds one tick's server-side movement input; jump input and both mode values default to off or
 * zero.
 */
package cn.tallenia.spark_core.animation.parallel_graph.player

data class PredictIkResolvedServerInput(
    val forwardImpulse: Float,
    val leftImpulse: Float,
    val isSprinting: Boolean,
    val source: String,
    val jumpInputActive: Boolean = false,
    val backwardWalkMode: Float = 0f,
    val jumpAnimationMode: Float = 0f
)
