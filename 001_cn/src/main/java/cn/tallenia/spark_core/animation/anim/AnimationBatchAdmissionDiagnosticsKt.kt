/*
 * Returns the first failing reason in a fixed order, global switches before entity traits. Only
 * when every check passes is the controller's own reason returned, and that may be ELIGIBLE or
 * another refusal.
 */
@file:JvmName("AnimationBatchAdmissionDiagnosticsKt")

package cn.tallenia.spark_core.animation.anim

internal fun classifyAnimationBatchAdmission(
    batchEnabled: Boolean,
    directAnimationEnabled: Boolean,
    isAnimatable: Boolean,
    isPlayer: Boolean,
    requiresHighFrequency: Boolean,
    controllerReason: AnimationBatchAdmissionReason,
): AnimationBatchAdmissionReason {
    if (!batchEnabled) return AnimationBatchAdmissionReason.BATCH_DISABLED
    if (!directAnimationEnabled) return AnimationBatchAdmissionReason.DIRECT_ANIMATION_DISABLED
    if (!isAnimatable) return AnimationBatchAdmissionReason.NOT_ANIMATABLE
    if (isPlayer) return AnimationBatchAdmissionReason.PLAYER
    if (requiresHighFrequency) return AnimationBatchAdmissionReason.HIGH_FREQUENCY
    return controllerReason
}
