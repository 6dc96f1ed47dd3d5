/*
 * Maps a gait policy id, or the short aliases "quadruped" and "hexapod", to its singleton policy;
 * null and unknown ids fall back to biped.
 */
@file:JvmName("PredictIkGaitPolicyKt")

package cn.tallenia.spark_core.animation.predictik

fun resolvePredictIkGaitPolicy(policyId: String?): PredictIkGaitPolicy =
    when (policyId) {
        null, BipedPredictIkGaitPolicy.id -> BipedPredictIkGaitPolicy
        "quadruped", QuadrupedWalkPredictIkGaitPolicy.id -> QuadrupedWalkPredictIkGaitPolicy
        // Trot has no short alias.
        QuadrupedTrotPredictIkGaitPolicy.id -> QuadrupedTrotPredictIkGaitPolicy
        "hexapod", HexapodRipplePredictIkGaitPolicy.id -> HexapodRipplePredictIkGaitPolicy
        else -> BipedPredictIkGaitPolicy
    }
