/*
 * Stair assignment inputs; every field has a default, so calling with no arguments requires
 * alternation.
 */
package cn.tallenia.spark_core.animation.predictik

data class PredictIkStairEffectorAssignmentRequest(
    val previousFrontEffectorId: EffectorId? = null,
    val fallbackFrontEffectorId: EffectorId? = null,
    val requireAlternation: Boolean = true,
)
