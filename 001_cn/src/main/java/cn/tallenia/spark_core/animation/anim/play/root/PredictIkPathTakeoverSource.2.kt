package cn.tallenia.spark_core.animation.anim.play.root

import kotlin.math.max
import kotlin.math.min

/**
 * PredictIK 起跳接管阶段的基础垂直抬升规划。
 *
 * 说明：
 * - 下降时保持线性；
 * - 上升时前 [liftPhaseEndProgress] 用 smoothstep 过渡，后段维持目标高度。
 */
public fun resolvePredictIkTakeoverLiftProfileY(
    startY: Double,
    targetY: Double,
    normalizedProgress: Float,
    liftPhaseEndProgress: Float = 0.5f
): Double {
    // Without finite endpoints no curve can be built, so the target is returned unchanged.
    if (!startY.isFinite() || !targetY.isFinite()) return targetY
    val safeProgress = if (normalizedProgress.isFinite()) {
        normalizedProgress.coerceIn(0f, 1f)
    } else {
        0f
    }
    val safeLiftEnd = if (liftPhaseEndProgress.isFinite()) {
        // The floor keeps the later division by the lift end away from zero, e.g. progress 0.3
        // over a lift end of 0 would divide by zero.
        liftPhaseEndProgress.coerceIn(0.0001f, 1f)
    } else {
        0.5f
    }

    // Descending or level moves stay linear: start 10, target 8, progress 0.25 gives 9.5.
    if (targetY <= startY) {
        return startY + (targetY - startY) * safeProgress.toDouble()
    }

    if (safeProgress >= safeLiftEnd) {
        return targetY
    }

    val liftAlpha = (safeProgress / safeLiftEnd).coerceIn(0f, 1f)
    // Smoothstep 3a²−2a³ has zero slope at both ends; a midpoint alpha of 0.5 gives 0.5, and 0.25
    // gives about 0.156.
    val eased = liftAlpha * liftAlpha * (3f - 2f * liftAlpha)
    return startY + (targetY - startY) * eased.toDouble()
}

/**
 * 上下台阶时的释放边界进度。
 *
 * - 进度未到 [ascentHoldProgress] 时返回 0；
 * - 否则返回 [ascentHoldProgress]。
 */
public fun resolvePredictIkStairReleaseBoundaryProgress(
    normalizedProgress: Float,
    ascentHoldProgress: Float = 0.5f
): Float {
    val safeProgress = if (normalizedProgress.isFinite()) {
        normalizedProgress.coerceIn(0f, 1f)
    } else {
        0f
    }
    val safeHold = if (ascentHoldProgress.isFinite()) {
        ascentHoldProgress.coerceIn(0f, 1f)
    } else {
        0.5f
    }
    // The result is a step, never a ramp: with hold 0.5, progress 0.49 gives 0 and progress 0.8
    // gives 0.5.
    return if (safeProgress < safeHold) 0f else safeHold
}

/**
 * 起跳阶段的“接触目标感知”垂直接管。
 *
 * 当给出有效的接触目标高度时，将“脚底接触目标”作为接管终点，
 * 在基础位移之外按限速补足剩余抬升量。
 */
public fun resolvePredictIkContactAwareVerticalDelta(
    baseDeltaY: Double,
    currentY: Double,
    targetY: Double,
    contactTargetY: Double?,
    tickTime: Double,
    remainingTime: Double
): Double {
    val base = if (baseDeltaY.isFinite()) baseDeltaY else 0.0
    if (!currentY.isFinite() || !targetY.isFinite()) return base

    val safeContactTargetY = contactTargetY?.takeIf { it.isFinite() } ?: return base
    if (tickTime <= 1e-6) return base

    // The contact target is capped at targetY so the assist never lifts past the takeover end
    // point.
    val effectiveContactTargetY = minOf(safeContactTargetY, targetY)
    val remainingLift = (effectiveContactTargetY - currentY).coerceAtLeast(0.0)
    if (remainingLift <= 1e-4) return base

    val safeTick = tickTime.coerceAtLeast(1e-6)
    // The convergence window is at least one tick and at most 0.06 s, e.g. a remaining time of 0.5
    // s still converges in 0.06 s.
    val convergenceTime = min(0.06, max(remainingTime, safeTick)).coerceAtLeast(safeTick)
    val maxAssistSpeedBlocksPerSec = 8.0
    val desiredVelocityPerSec = (remainingLift / convergenceTime).coerceIn(0.0, maxAssistSpeedBlocksPerSec)
    // At 8 blocks/s and a 0.05 s tick the assist is at most 0.4 per tick, and never more than the
    // remaining lift.
    val assistDeltaY = (desiredVelocityPerSec * safeTick).coerceIn(0.0, remainingLift)

    // The assist only adds lift; a larger base delta, including downward-free upward motion, wins.
    return max(base, assistDeltaY)
}
