/*
 * Turns per-tick movement input into a LocomotionIntentSnapshot and keeps recent motion alive for
 * a short time after input stops. On each call, update does one of three things: it resets on
 * pause, it refreshes the stored magnitude, blend axes and yaw while input is active, or it counts
 * release ticks and clears the stored motion once the hold window has passed. The private snapshot
 * helper then derives the moving and stop flags from releaseTicks. The tick counts are only
 * meaningful if update is called once per tick.
 */
package cn.tallenia.spark_core.animation.parallel_graph.player

import kotlin.math.max
import kotlin.math.sqrt

/**
 * 追踪移动输入的短时间持续性，避免停手瞬间旋转立刻停住。
 *
 * 规则：
 * - 只要本 tick 有明确移动输入，就刷新一次“最近移动期”。
 * - 松手后的前 [holdTicks] tick 仍保留上一次的移动幅度与混合轴。
 * - 松手后的前 [stopHoldTicks] tick 标记为 stop 过渡窗口。
 */
class LocomotionIntentTracker(
    private val holdTicks: Int = DEFAULT_HOLD_TICKS,
    private val stopHoldTicks: Int = DEFAULT_STOP_HOLD_TICKS,
    private val epsilon: Float = DEFAULT_EPSILON,
) {
    /**
     * Starting one past holdTicks makes a new tracker report that it is not recently moving.
     */
    private var releaseTicks: Int = holdTicks + 1
    private var lastDesiredYawDeg: Float = 0f
    /**
     * This stays false until the first active tick or reset. That keeps stopActive off even though
     * the starting releaseTicks (5 with the defaults) falls inside the stop window.
     */
    private var hasDesiredYaw: Boolean = false
    private var lastMagnitude: Float = 0f
    private var lastBlendForwardAxis: Float = 0f
    private var lastBlendLeftAxis: Float = 0f

    /**
     * 记录最近一次有输入时的 idle 朝向。
     */
    private var idleFacingYawDeg: Float = 0f
    private var idleFacingForwardAxis: Float = 0f
    private var idleFacingLeftAxis: Float = 0f
    private var hasIdleFacing: Boolean = false

    fun update(
        rawForwardAxis: Float,
        rawLeftAxis: Float,
        inputMagnitude: Float,
        speed: Float,
        inputYawDeg: Float?,
        fallbackYawDeg: Float,
        paused: Boolean,
    ): LocomotionIntentSnapshot {
        if (paused) {
            reset(fallbackYawDeg = fallbackYawDeg)
            return snapshot(active = false, recentlyMoving = false)
        }

        val inputForward = finiteOrZero(rawForwardAxis)
        val inputLeft = finiteOrZero(rawLeftAxis)
        val rawInputMagnitude = sqrt(inputForward * inputForward + inputLeft * inputLeft)
        // This takes the larger of the reported magnitude and the length of the axes. For example,
        // axes (0.6, 0.8) give 1.0 even when inputMagnitude is 0. NaN or infinite values count as
        // 0.
        val inputMagnitudeF = max(finiteOrZero(inputMagnitude), rawInputMagnitude).coerceAtLeast(0f)
        // Speed can raise the stored magnitude, but speed alone never makes the tick active.
        val motionMagnitude = max(inputMagnitudeF, finiteOrZero(speed)).coerceAtLeast(0f)
        val active = inputMagnitudeF > epsilon

        if (active) {
            releaseTicks = 0
            lastMagnitude = motionMagnitude
            // The axes are only replaced when they exceed epsilon themselves, so input that comes
            // only from inputMagnitude keeps the previous blend direction.
            if (rawInputMagnitude > epsilon) {
                lastBlendForwardAxis = inputForward.coerceIn(-1f, 1f)
                lastBlendLeftAxis = inputLeft.coerceIn(-1f, 1f)
            }
            // A null or non-finite input yaw falls back to fallbackYawDeg.
            val desiredYaw = if (inputYawDeg != null && inputYawDeg.isFinite()) inputYawDeg else fallbackYawDeg
            lastDesiredYawDeg = wrapDegrees(desiredYaw)
            hasDesiredYaw = true
            idleFacingYawDeg = lastDesiredYawDeg
            hasIdleFacing = true
            if (rawInputMagnitude > epsilon) {
                idleFacingForwardAxis = lastBlendForwardAxis
                idleFacingLeftAxis = lastBlendLeftAxis
            }
        } else {
            releaseTicks += 1
            // With holdTicks of 4, the stored motion is cleared on the fifth idle tick in a row.
            if (releaseTicks > holdTicks) {
                lastMagnitude = 0f
                lastBlendForwardAxis = 0f
                lastBlendLeftAxis = 0f
            }
        }

        // With the defaults, release ticks 1 to 4 still count as recently moving.
        val recentlyMoving = active || releaseTicks <= holdTicks
        return snapshot(active = active, recentlyMoving = recentlyMoving)
    }

    fun reset(fallbackYawDeg: Float = 0f) {
        // Using the larger window puts releaseTicks past both the hold window and the stop window,
        // so neither one is active after a reset.
        releaseTicks = max(holdTicks, stopHoldTicks) + 1
        lastMagnitude = 0f
        lastBlendForwardAxis = 0f
        lastBlendLeftAxis = 0f
        lastDesiredYawDeg = wrapDegrees(fallbackYawDeg)
        hasDesiredYaw = true
        idleFacingYawDeg = lastDesiredYawDeg
        idleFacingForwardAxis = 0f
        idleFacingLeftAxis = 0f
        hasIdleFacing = true
    }

    private fun snapshot(active: Boolean, recentlyMoving: Boolean): LocomotionIntentSnapshot {
        val desiredYaw = if (hasDesiredYaw) lastDesiredYawDeg else 0f
        val idleFacingYaw = if (hasIdleFacing) idleFacingYawDeg else desiredYaw
        // With stopHoldTicks of 8, release ticks 1 to 8 mark the stop window and give
        // stopElapsedTicks values of 0 to 7.
        val stopActive = !active && hasDesiredYaw && releaseTicks in 1..stopHoldTicks
        return LocomotionIntentSnapshot(
            active = active,
            recentlyMoving = recentlyMoving,
            desiredYawDeg = desiredYaw,
            shouldUseMovingRotation = recentlyMoving,
            releaseTicks = releaseTicks.coerceAtLeast(0),
            magnitude = if (recentlyMoving) lastMagnitude else 0f,
            stopActive = stopActive,
            stopElapsedTicks = if (stopActive) releaseTicks - 1 else 0,
            blendForwardAxis = if (recentlyMoving) lastBlendForwardAxis else 0f,
            blendLeftAxis = if (recentlyMoving) lastBlendLeftAxis else 0f,
            idleFacingYawDeg = idleFacingYaw,
            idleFacingForwardAxis = idleFacingForwardAxis,
            idleFacingLeftAxis = idleFacingLeftAxis,
        )
    }

    private fun finiteOrZero(value: Float): Float {
        return if (value.isFinite()) value else 0f
    }

    private fun wrapDegrees(value: Float): Float {
        // In Kotlin, % keeps the sign of the dividend. For example, 190 becomes -170, -190 becomes
        // 170, and -540 stays at -180.
        var result = value % 360f
        if (result > 180f) result -= 360f
        if (result < -180f) result += 360f
        return result
    }

    companion object {
        const val DEFAULT_HOLD_TICKS: Int = 4
        const val DEFAULT_STOP_HOLD_TICKS: Int = 8
        const val DEFAULT_EPSILON: Float = 0.05f
    }
}
