/*
 * Immutable snapshot of one entity's jump-related movement state, compared by value as a data
 * class.
 */
package cn.tallenia.spark_core.animation.parallel_graph.jump

data class JumpLayerInput(
    val key: JumpLayerKey,
    val jumpInputActive: Boolean,
    val gasJumping: Boolean = false,
    val verticalMovement: Float = 0f,
    val onGround: Boolean,
    val stairOrStepContext: Boolean,
    val groundDistance: Float? = null,
    val fallDistance: Float? = null,
    val entityY: Double? = null,
)
