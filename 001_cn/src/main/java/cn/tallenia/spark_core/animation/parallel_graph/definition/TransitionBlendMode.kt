/*
 * Enumerates the three blend modes available to a transition.
 */
package cn.tallenia.spark_core.animation.parallel_graph.definition

enum class TransitionBlendMode {
    LINEAR,
    CUBIC_IN_OUT,
    EASE_IN_OUT
}
