/*
 * Holds the four jump flags that one tracker update yields.
 */
package cn.tallenia.spark_core.animation.parallel_graph.jump

data class JumpLayerSnapshot(
    val isJumping: Boolean,
    val justStarted: Boolean,
    val falling: Boolean,
    val justLanded: Boolean,
)
