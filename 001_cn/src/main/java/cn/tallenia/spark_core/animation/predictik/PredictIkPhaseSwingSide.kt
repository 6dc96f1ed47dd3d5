/*
 * Internal pair of a nullable side label and a non-null source string.
 */
package cn.tallenia.spark_core.animation.predictik

internal data class PredictIkPhaseSwingSide(
    val side: String?,
    val source: String,
)
