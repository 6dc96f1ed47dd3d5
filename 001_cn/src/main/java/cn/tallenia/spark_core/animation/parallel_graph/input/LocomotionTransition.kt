/*
 * Immutable transition snapshot; the defaults describe an inactive NONE transition with play rate
 * 1.
 */
package cn.tallenia.spark_core.animation.parallel_graph.input

data class LocomotionTransition(
    val active: Boolean = false,
    val type: LocomotionTransitionType = LocomotionTransitionType.NONE,
    val directionYawDeg: Float = 0f,
    val playRate: Float = 1f,
    val ageSeconds: Float = 0f,
)
