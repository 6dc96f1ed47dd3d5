package cn.tallenia.spark_core.animation.predictik

/**
 * Every field defaults to null or an empty list, so a tuning with nothing measured is still valid.
 */
data class PredictIkAutoTuning(
    val animatedSpeed: Double? = null,
    val leftSwingDurationSec: Double? = null,
    val rightSwingDurationSec: Double? = null,
    val sharedSwingDurationSec: Double? = null,
    val leftLegChainBonesUsed: List<String> = emptyList(),
    val rightLegChainBonesUsed: List<String> = emptyList(),
    val leftLegChainLength: Double? = null,
    val rightLegChainLength: Double? = null,
    val sharedLegChainLength: Double? = null,
    val leftPathLength: Double? = null,
    val rightPathLength: Double? = null,
    val sharedPathLength: Double? = null,
) {
    // Half of the shared path length, or null unless it is finite and positive.
    val sharedProbeDistance: Double?
        get() = sharedPathLength
            ?.div(2.0)
            ?.takeIf { it.isFinite() && it > 1.0e-4 }

    /**
     * Recovery time equals the shared swing duration and is null whenever that duration is null.
     */
    val recoveryTimeSec: Double?
        get() = sharedSwingDurationSec
}
