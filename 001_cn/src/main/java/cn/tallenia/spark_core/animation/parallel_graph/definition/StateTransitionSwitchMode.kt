/*
 * Enumerates the three switch modes a state transition can use.
 */
package cn.tallenia.spark_core.animation.parallel_graph.definition

enum class StateTransitionSwitchMode {
    NATURAL,
    WAIT_ANIMATION_END,
    WAIT_PLAY_TIME
}
