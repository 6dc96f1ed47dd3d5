package cn.tallenia.spark_core.animation.parallel_graph.player

import kotlin.math.abs

// Non-finite values collapse to zero; finite ones are clamped to [-1, 1].
fun sanitizePlayerInputAxis(value: Float): Float = if (abs(value) <= Float.MAX_VALUE) value.coerceIn(-1f, 1f) else 0f

/**
 * Picks the impulses to report: current input if it has intent, else the last non-zero input while
 * it is at most zeroHoldNanos old, else the current (zero) input.
 */
fun resolvePredictIkServerInputHoldPolicy(
    currentForwardImpulse: Float,
    currentLeftImpulse: Float,
    currentSprinting: Boolean,
    lastNonZeroForwardImpulse: Float,
    lastNonZeroLeftImpulse: Float,
    lastNonZeroSprinting: Boolean,
    ageSinceNonZeroNanos: Long,
    zeroHoldNanos: Long
): PredictIkResolvedServerInput {
    val inputNonZeroEpsilon = 0.0001f
    val currentMagnitudeSq = currentForwardImpulse * currentForwardImpulse + currentLeftImpulse * currentLeftImpulse
    // Compares squared magnitude to squared epsilon, so no square root is needed; e.g. forward
    // 0.00005, left 0 gives 2.5e-9, below 1e-8, so it counts as no intent.
    val hasCurrentIntent = currentMagnitudeSq > inputNonZeroEpsilon * inputNonZeroEpsilon
    if (hasCurrentIntent) {
        return PredictIkResolvedServerInput(
            forwardImpulse = currentForwardImpulse,
            leftImpulse = currentLeftImpulse,
            isSprinting = currentSprinting,
            source = "server.synced_input"
        )
    }

    // A negative age never counts as recent, and an age equal to zeroHoldNanos still does.
    val hasRecentNonZero = ageSinceNonZeroNanos in 0L..zeroHoldNanos
    if (hasRecentNonZero) {
        return PredictIkResolvedServerInput(
            forwardImpulse = lastNonZeroForwardImpulse,
            leftImpulse = lastNonZeroLeftImpulse,
            isSprinting = lastNonZeroSprinting,
            source = "server.synced_input_recent_hold"
        )
    }

    return PredictIkResolvedServerInput(
        forwardImpulse = currentForwardImpulse,
        leftImpulse = currentLeftImpulse,
        isSprinting = currentSprinting,
        source = "server.synced_input"
    )
}
