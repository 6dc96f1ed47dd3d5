/*
 * Transition kinds, each paired with a fixed integer code.
 */
package cn.tallenia.spark_core.animation.parallel_graph.input

enum class LocomotionTransitionType(val code: Int) {
    NONE(0),
    START(1),
    STOP(2),
    PIVOT(3),
    QUICK_STOP(4),
}
