/*
 * Four root motion sources; TransitionDefinition defaults to BLEND.
 */
package cn.tallenia.spark_core.animation.parallel_graph.definition

enum class TransitionRootMotionSource {
    BLEND,
    FROM_STATE,
    TO_STATE,
    NONE
}
