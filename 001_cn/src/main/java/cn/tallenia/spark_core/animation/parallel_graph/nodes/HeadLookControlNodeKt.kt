/*
 * Picks the head-look weight by priority, then clamps it; a non-finite winner gives 0.
 */
@file:JvmName("HeadLookControlNodeKt")

package cn.tallenia.spark_core.animation.parallel_graph.nodes

fun resolveHeadLookAnimationWeight(
    explicitInput: Float?,
    actionWeight: Float?,
    fallback: Float
): Float {
    // A NaN action weight yields 0 even when the explicit input is finite.
    val effective = actionWeight ?: explicitInput ?: fallback
    return effective.takeIf { it.isFinite() }
        ?.coerceIn(0f, 1f)
        ?: 0f
}
