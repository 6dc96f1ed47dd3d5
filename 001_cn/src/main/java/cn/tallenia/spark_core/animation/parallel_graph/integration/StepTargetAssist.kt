/*
 * Works out two locomotion adjustments for reaching a target: an animation play rate that lines up
 * the rest of the gait cycle with the time left to reach the target, and a stride scale that
 * stretches or shortens the coming steps so a step lands on it. The stride routine runs its gates
 * in a fixed order, and every early exit goes through inactiveStepTargetDecision with a reason
 * string. The active result carries the chosen scale along with the window and progress values
 * used to get it.
 */
package cn.tallenia.spark_core.animation.parallel_graph.integration

import kotlin.math.abs
import kotlin.math.max
import kotlin.math.pow

/**
 * Divides the time left in the cycle by the time left to reach the target, multiplies by kp, then
 * clamps. For example, phase 0.5 with a 1.0 s cycle leaves 0.5 s; distance 2.0 at speed 2.0 needs
 * 1.0 s, so with kp 1 the rate is 0.5 and the reason is phase_slow_down.
 */
internal fun computePhaseAlignPlayRate(input: PhaseAlignInput): PhaseAlignPlayRateResult {
    // The floor of 0.1 stops the remaining time from shrinking toward zero near the end of the
    // cycle, which would push the rate down to playRateMin.
    val remainingSegmentPhase = (1.0 - input.currentPhase).coerceIn(0.1, 1.0)
    val remainingTimeCurrent = (input.cycleDuration * remainingSegmentPhase).coerceAtLeast(1e-4)
    val desiredTimeToTarget = (input.remainingDistance / input.currentSpeed.coerceAtLeast(input.minSpeed)).coerceAtLeast(1e-4)

    val rawRate = (remainingTimeCurrent / desiredTimeToTarget) * input.kp
    val rate = rawRate.coerceIn(input.playRateMin.toDouble(), input.playRateMax.toDouble()).toFloat()
    // Rates close to 1 snap to exactly 1 so that small errors do not keep nudging playback.
    if (abs(rate - 1f) <= input.deadzone) {
        return PhaseAlignPlayRateResult(1f, "phase_deadzone")
    }
    return PhaseAlignPlayRateResult(
        playRate = rate,
        reason = when {
            rate > 1f -> "phase_speed_up"
            rate < 1f -> "phase_slow_down"
            else -> "phase_hold"
        },
    )
}

internal fun computeTargetStrideAlignDecision(
    enabled: Boolean,
    remainingDistance: Double,
    nextStepDistance: Double,
    stopDistance: Double,
    detectionWindowScale: Double,
    frontFootInWindow: Boolean,
    requireFrontFootInWindow: Boolean,
    onlyShorten: Boolean,
    scaleMin: Float,
    scaleMax: Float,
): TargetStrideAlignDecision {
    // Checks run in order, so the first one that fails sets inactiveReason.
    if (!enabled) {
        return inactiveStepTargetDecision(
            reason = "disabled",
            remainingDistance = remainingDistance,
            nextStepDistance = nextStepDistance,
            frontFootInWindow = frontFootInWindow,
        )
    }
    if (!remainingDistance.isFinite() || !nextStepDistance.isFinite()) {
        return inactiveStepTargetDecision(
            reason = "invalid_distance",
            remainingDistance = remainingDistance,
            nextStepDistance = nextStepDistance,
            frontFootInWindow = frontFootInWindow,
        )
    }
    if (remainingDistance <= stopDistance + 1e-4) {
        return inactiveStepTargetDecision(
            reason = "within_stop_distance",
            remainingDistance = remainingDistance,
            nextStepDistance = nextStepDistance,
            frontFootInWindow = frontFootInWindow,
            detectionWindow = stopDistance,
        )
    }

    // Trace with stop 0.05 and next step 0.8: extra = max(0.55, 0.4) = 0.55. With scale 1.2 and no
    // front foot in window, the window is max(0.96, 1.35, 0.05) = 1.35.
    val extraInnerDistance = max(stopDistance * 11.0, nextStepDistance * 0.5)
    val frontFootDetectionDistance = if (frontFootInWindow) {
        remainingDistance + maxOf(stopDistance, nextStepDistance * 0.10)
    } else {
        // Negative infinity takes this term out of the maxOf below.
        Double.NEGATIVE_INFINITY
    }
    // The widest of the scaled step, the step plus lead-in, and the front-foot grace range, never below the stop distance.
    val detectionWindow = maxOf(
        nextStepDistance * detectionWindowScale,
        nextStepDistance + extraInnerDistance,
        frontFootDetectionDistance,
        stopDistance,
    )
    if (remainingDistance > detectionWindow + 1e-4) {
        return inactiveStepTargetDecision(
            reason = "outside_detection_window",
            remainingDistance = remainingDistance,
            nextStepDistance = nextStepDistance,
            frontFootInWindow = frontFootInWindow,
            detectionWindow = detectionWindow,
        )
    }
    if (requireFrontFootInWindow && !frontFootInWindow) {
        return inactiveStepTargetDecision(
            reason = "front_foot_not_in_window",
            remainingDistance = remainingDistance,
            nextStepDistance = nextStepDistance,
            frontFootInWindow = frontFootInWindow,
            detectionWindow = detectionWindow,
        )
    }
    if (nextStepDistance <= 1e-4) {
        return inactiveStepTargetDecision(
            reason = "invalid_next_step_distance",
            remainingDistance = remainingDistance,
            nextStepDistance = nextStepDistance,
            frontFootInWindow = frontFootInWindow,
            detectionWindow = detectionWindow,
        )
    }

    val rawScale = remainingDistance / nextStepDistance
    // When onlyShorten is set, the range is capped at 1 so the stride is never lengthened.
    val resolvedScaleMin = if (onlyShorten) scaleMin.toDouble().coerceAtMost(1.0) else scaleMin.toDouble()
    val resolvedScaleMax = when {
        onlyShorten -> 1.0
        // Raising the max to the min keeps coerceIn from throwing when scaleMax is below scaleMin.
        scaleMax.toDouble() < resolvedScaleMin -> resolvedScaleMin
        else -> scaleMax.toDouble()
    }
    // Progress from the outer edge of the detection window (0) to the stop distance (1), eased for shortening.
    val progress = ((detectionWindow - remainingDistance) / (detectionWindow - stopDistance).coerceAtLeast(1e-4)).coerceIn(0.0, 1.0)
    val shortenProgress = progress.pow(0.75)
    // Continuing the trace with remaining 0.6 and scaleMin 0.5: progress 0.577, eased to 0.662,
    // gives windowScale 0.669. That is below rawScale 0.75, so 0.669 is selected.
    val windowScale = 1.0 - ((1.0 - resolvedScaleMin) * shortenProgress)
    val rawScaleWithWindow = when {
        onlyShorten -> minOf(rawScale, windowScale)
        // When lengthening is allowed, a rawScale above 1 skips the window cap and is limited only
        // by resolvedScaleMax.
        rawScale <= 1.0 -> minOf(rawScale, windowScale)
        else -> rawScale
    }
    val selectedScale = rawScaleWithWindow.coerceIn(resolvedScaleMin, resolvedScaleMax)
    return TargetStrideAlignDecision(
        active = true,
        strideScaleMode = "manual_scale",
        manualStrideScale = selectedScale.toFloat(),
        remainingDistance = remainingDistance.toFloat(),
        nextStepDistance = nextStepDistance.toFloat(),
        frontFootInWindow = frontFootInWindow,
        detectionWindow = detectionWindow.toFloat(),
        shortenProgress = shortenProgress.toFloat(),
        rawScale = rawScale.toFloat(),
    )
}

/**
 * Inactive results keep the manual scale at 1 and echo the inputs so they can be inspected.
 */
internal fun inactiveStepTargetDecision(
    reason: String,
    remainingDistance: Double = 0.0,
    nextStepDistance: Double = 0.0,
    frontFootInWindow: Boolean = false,
    detectionWindow: Double = 0.0,
): TargetStrideAlignDecision =
    TargetStrideAlignDecision(
        active = false,
        strideScaleMode = "disabled_for_root_motion",
        manualStrideScale = 1f,
        remainingDistance = remainingDistance.toFloat(),
        nextStepDistance = nextStepDistance.toFloat(),
        frontFootInWindow = frontFootInWindow,
        detectionWindow = detectionWindow.toFloat(),
        inactiveReason = reason,
    )
