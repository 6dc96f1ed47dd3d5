/*
 * Three kinds of transition logic; TransitionDefinition defaults to STANDARD.
 */
package cn.tallenia.spark_core.animation.parallel_graph.definition

enum class TransitionLogicType {
    STANDARD,
    CUSTOM_ALPHA,
    CUSTOM_POSE
}
