/*
 * Picks which internal blend space samples count as active or may fire notifies, and steps weights
 * toward a target at a capped rate. Both pickers share one threshold filter and heaviest-first
 * order, and the smoothed weights are renormalized.
 */
@file:JvmName("BlendSpacePlayerNodeKt")

package cn.tallenia.spark_core.animation.parallel_graph.nodes

import cn.tallenia.spark_core.animation.parallel_graph.definition.BlendSpaceNotifyTriggerMode

internal const val BLEND_SPACE_ACTIVE_WEIGHT_EPSILON = 1e-3f

private const val BLEND_SPACE_MAX_ACTIVE_INTERNAL_SAMPLES = 3

internal fun selectActiveInternalSampleIndices(
    weights: FloatArray,
    internalSampleIndices: Set<Int>,
    threshold: Float = BLEND_SPACE_ACTIVE_WEIGHT_EPSILON
): List<Int> {
    if (weights.isEmpty() || internalSampleIndices.isEmpty()) {
        return emptyList()
    }
    // Keeps internal indices above threshold, heaviest first, at most three; e.g. weights [0.5,
    // 0.3, 0.2, 0.1] give [0, 1, 2].
    return weights.indices
        .asSequence()
        .filter { index -> weights[index] > threshold && internalSampleIndices.contains(index) }
        .sortedByDescending { index -> weights[index] }
        .take(BLEND_SPACE_MAX_ACTIVE_INTERNAL_SAMPLES)
        .toList()
}

internal fun selectBlendSpaceNotifySampleIndices(
    weights: FloatArray?,
    internalSampleIndices: Set<Int>,
    mode: BlendSpaceNotifyTriggerMode,
    threshold: Float = BLEND_SPACE_ACTIVE_WEIGHT_EPSILON
): Set<Int> {
    if (weights == null || weights.isEmpty() || internalSampleIndices.isEmpty()) {
        return emptySet()
    }
    val activeIndices = weights.indices
        .asSequence()
        .filter { index -> weights[index] > threshold && internalSampleIndices.contains(index) }
        .sortedByDescending { index -> weights[index] }
        .toList()
    return when (mode) {
        // Keeps only the heaviest active index, while ALL_ANIMATIONS below is not capped at three.
        BlendSpaceNotifyTriggerMode.HIGHEST_WEIGHTED_ANIMATION -> activeIndices.take(1).toSet()
        BlendSpaceNotifyTriggerMode.ALL_ANIMATIONS -> activeIndices.toSet()
    }
}

internal fun smoothBlendSpaceWeightsBySpeed(
    previous: FloatArray?,
    target: FloatArray,
    deltaTime: Float,
    speedPerSecond: Float
): FloatArray {
    // Without a positive rate and step, or without a same-size previous array, a copy of target is
    // returned.
    if (speedPerSecond <= 0f || deltaTime <= 0f || previous == null || previous.size != target.size) {
        return target.copyOf()
    }
    val maxDelta = speedPerSecond * deltaTime
    // The product can underflow to zero, and then the previous weights are kept.
    if (maxDelta <= 0f) return previous.copyOf()
    return FloatArray(target.size) { index ->
        // Non-finite weights count as 0, the rest is clamped to [0, 1]
        val current = previous[index].takeIf { it.isFinite() }?.coerceIn(0f, 1f) ?: 0f
        val desired = target[index].takeIf { it.isFinite() }?.coerceIn(0f, 1f) ?: 0f
        // Each weight steps at most maxDelta without overshooting; speed 2 and deltaTime 0.1 move
        // [1, 0] toward [0, 1] to give [0.8, 0.2].
        when {
            current < desired -> (current + maxDelta).coerceAtMost(desired)
            current > desired -> (current - maxDelta).coerceAtLeast(desired)
            else -> current
        }
    }.normalizeBlendSpaceWeights(target)
}

/**
 * Scales weights to sum to 1; if the sum is within epsilon it normalizes fallback instead, and if
 * that is also near zero it returns an unscaled copy.
 */
private fun FloatArray.normalizeBlendSpaceWeights(fallback: FloatArray): FloatArray {
    val sum = sum()
    if (sum > BLEND_SPACE_ACTIVE_WEIGHT_EPSILON) {
        return FloatArray(size) { index -> (this[index] / sum).coerceIn(0f, 1f) }
    }
    val fallbackSum = fallback.sum()
    if (fallbackSum > BLEND_SPACE_ACTIVE_WEIGHT_EPSILON) {
        return FloatArray(fallback.size) { index -> (fallback[index] / fallbackSum).coerceIn(0f, 1f) }
    }
    return copyOf()
}
