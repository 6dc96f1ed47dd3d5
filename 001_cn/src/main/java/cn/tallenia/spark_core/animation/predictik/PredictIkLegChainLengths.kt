/*
 * Internal value pairing each leg's bone-name list with optional left, right and shared chain
 * lengths; defaults are empty lists and nulls.
 */
package cn.tallenia.spark_core.animation.predictik

internal data class PredictIkLegChainLengths(
    val leftLegChainBonesUsed: List<String> = emptyList(),
    val rightLegChainBonesUsed: List<String> = emptyList(),
    val leftLegChainLength: Double? = null,
    val rightLegChainLength: Double? = null,
    val sharedLegChainLength: Double? = null,
)
