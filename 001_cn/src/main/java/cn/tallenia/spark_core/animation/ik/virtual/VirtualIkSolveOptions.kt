/*
 * Groups the solver's flags and thresholds into one immutable value.
 */
package cn.tallenia.spark_core.animation.ik.virtual

/**
 * By default stretching is off, both epsilons are 1e-4 and FK twist is preserved.
 */
data class VirtualIkSolveOptions(
    val allowStretch: Boolean = false,
    val startStretchRatio: Float = 1.0f,
    val maxStretchScale: Float = 1.05f,
    val minPoleDistance: Float = 1.0e-4f,
    val singularityEpsilon: Float = 1.0e-4f,
    val preserveFkTwist: Boolean = true
)
