/*
 * Holds a tick's jump flags plus the stair context and jump input copied from the input; active
 * mirrors isJumping.
 */
package cn.tallenia.spark_core.animation.parallel_graph.jump

data class JumpLayerState(
    val isJumping: Boolean,
    val justStarted: Boolean,
    val falling: Boolean,
    val justLanded: Boolean,
    val stairOrStepContext: Boolean,
    val jumpInputActive: Boolean,
) {
    val active: Boolean
        get() = isJumping
}
