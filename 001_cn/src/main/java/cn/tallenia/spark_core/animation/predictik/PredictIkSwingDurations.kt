/*
 * Holds optional swing durations in seconds for left, right or both feet.
 */
package cn.tallenia.spark_core.animation.predictik

internal data class PredictIkSwingDurations(
    val leftSwingDurationSec: Double? = null,
    val rightSwingDurationSec: Double? = null,
    val sharedSwingDurationSec: Double? = null
)
