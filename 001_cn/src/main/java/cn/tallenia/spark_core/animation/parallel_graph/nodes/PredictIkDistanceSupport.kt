/*
 * Estimates how far an IK effector travels before its next step by multiplying an animated speed
 * by the time until that step. The time comes from an explicit argument or a per-foot curve. The
 * speed comes from an animation's speed curve, otherwise from graph parameters. Any missing,
 * non-finite or near-zero piece yields null.
 */
package cn.tallenia.spark_core.animation.parallel_graph.nodes

import cn.tallenia.spark_core.animation.parallel_graph.execution.GraphContext
import cn.tallenia.spark_core.animation.parallel_graph.util.NextStepTimeCurveProvider
import cn.tallenia.spark_core.animation.predictik.EffectorId

fun resolvePredictIkAnimatedStepDistance(
    context: GraphContext,
    effectorId: EffectorId,
    explicitNextStepTimeSec: Float? = null,
): Double? {
    // Example: an explicit 0.25 s with speed 4.0 gives 1.0. An explicit 0 or NaN falls back to the
    // curve value.
    val nextStepTimeSec = explicitNextStepTimeSec
        ?.takeIf { it.isFinite() && it > 1.0e-4f }
        ?.toDouble()
        ?: resolvePredictIkCurveNextStepTime(context, effectorId)
        ?: return null
    val animatedSpeed = resolvePredictIkAnimatedSpeed(context) ?: return null
    return (animatedSpeed * nextStepTimeSec)
        .takeIf { it.isFinite() && it > 1.0e-6 }
}

fun resolvePredictIkCurveNextStepTime(
    context: GraphContext,
    effectorId: EffectorId,
): Double? {
    // Only "left" and "right", in any case, map to curves; any other effector gives null.
    val curveName = when (effectorId.value.lowercase()) {
        "left" -> NextStepTimeCurveProvider.leftCurveName
        "right" -> NextStepTimeCurveProvider.rightCurveName
        else -> null
    } ?: return null
    val nextStepTimeSec = context.curves[curveName] ?: return null
    return nextStepTimeSec.takeIf { it.isFinite() && it > 1.0e-4f }?.toDouble()
}

fun resolvePredictIkAnimatedSpeed(context: GraphContext): Double? {
    // The first non-blank value among the three parameter names is used, otherwise "locomotion".
    val syncGroupName = readGraphStringParameter(
        context = context,
        "predict_ik_sync_group",
        "step_target_sync_group",
        "spark.step_target_sync_group",
    ) ?: "locomotion"
    val syncPhase = context.animController.getSyncGroupPhase(syncGroupName)
    // An explicit animation name parameter overrides the sync group leader's animation.
    val animatedSpeedFromAnim = (
        readGraphStringParameter(
            context = context,
            "predict_ik_animation_name",
            "step_target_animation_name",
            "spark.step_target_animation_name",
        ) ?: syncPhase?.leader?.animIndex?.name
        )
        ?.let { animationName ->
            context.distanceCurveProvider
                ?.getAnimatedSpeed(animationName)
                ?.toDouble()
                ?.takeIf { it.isFinite() && it > 1.0e-4 }
        }
    if (animatedSpeedFromAnim != null) {
        return animatedSpeedFromAnim
    }
    val keys = listOf(
        "predict_ik_animated_speed",
        "step_target_animated_speed",
        "spark.step_target_animated_speed",
    )
    // Keys are checked in order, and the first positive finite speed wins.
    return keys.asSequence()
        .mapNotNull { key -> readGraphSpeedParameter(context, key) }
        .firstOrNull()
}

private fun readGraphStringParameter(
    context: GraphContext,
    vararg keys: String,
): String? = keys.asSequence()
    .mapNotNull { key -> readGraphStringValue(context, key) }
    .firstOrNull()

private fun readGraphStringValue(
    context: GraphContext,
    key: String,
): String? {
    val raw = context.getGraphParameter(key) ?: return null
    // Values of any type are stringified and trimmed. A blank result returns null, so the caller
    // tries the next key.
    return raw
        .toString()
        .trim()
        .takeIf { it.isNotBlank() }
}

private fun readGraphSpeedParameter(
    context: GraphContext,
    key: String,
): Double? {
    val raw = context.getGraphParameter(key) ?: return null
    // The NaN fallback makes unconvertible values fail the finiteness check.
    return UpdateNodeSupport.coerceDouble(raw, Double.NaN)
        .takeIf { it.isFinite() && it > 1.0e-4 }
}
