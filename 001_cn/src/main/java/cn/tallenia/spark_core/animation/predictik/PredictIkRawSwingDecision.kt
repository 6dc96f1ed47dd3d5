package cn.tallenia.spark_core.animation.predictik

/**
 * Whether an effector is in swing according to the raw animation curves, with the curve values
 * the decision was made from and the source that decided it.
 */
data class PredictIkRawSwingDecision(
    val inSwing: Boolean,
    val source: String,
    val swingSide: String?,
    val leftFootPlanted: Float?,
    val rightFootPlanted: Float?,
    val leftNextStepTimeSec: Float?,
    val rightNextStepTimeSec: Float?,
    val currentFootPlanted: Float?,
    val otherFootPlanted: Float?,
)
