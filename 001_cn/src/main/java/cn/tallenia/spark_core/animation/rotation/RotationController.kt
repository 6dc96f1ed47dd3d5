package cn.tallenia.spark_core.animation.rotation

import net.minecraft.util.Mth
import kotlin.math.abs
import kotlin.math.pow

/**
 * Turns a body yaw (degrees) smoothly toward a target: the target itself is first chased at a
 * bounded rate ([smoothTargetYaw], [targetYawRotationSpeed] degrees per second), and the yaw
 * follows that smoothed target with an exponential damper of a given half-life.
 */
class RotationController {

    var rotationMode: RotationMode = RotationMode.VELOCITY_DIRECTION

    /**
     * Not wrapped: wrapped deltas keep adding to it, so it can pass ±180 and readers must wrap it
     * if they need a range.
     */
    var currentYaw: Float = 0f
        private set
    var targetYaw: Float = 0f
        private set
    var smoothTargetYaw: Float = 0f
        private set

    /** How fast (degrees per second) the smoothed target chases the target. */
    @set:JvmName("assignTargetYawRotationSpeed")
    var targetYawRotationSpeed: Float = 500f

    /** Half-life by gait (0 idle, 1 walk, 2 run, 3 sprint); null uses [baseHalfLife]. */
    var gaitCurve: GaitCurve? = null

    /**
     * The Kotlin setter gets another JVM name so it does not clash with the explicit
     * setBaseHalfLife below.
     */
    @set:JvmName("assignBaseHalfLife")
    var baseHalfLife: Float = 0.15f
    @set:JvmName("assignMinHalfLife")
    var minHalfLife: Float = 0.03f
    /** Upper clamp of the half-life used by [update] with a speed factor. */
    @set:JvmName("assignMaxHalfLife")
    var maxHalfLife: Float = Float.MAX_VALUE

    fun setTargetYawRotationSpeed(value: Float) {
        targetYawRotationSpeed = value
    }

    fun setBaseHalfLife(value: Float) {
        baseHalfLife = value
    }

    fun setMinHalfLife(value: Float) {
        minHalfLife = value
    }

    fun setMaxHalfLife(value: Float) {
        maxHalfLife = value
    }

    /** A camera turning this fast (degrees per second) shortens the half-life by [minViewSpeedFactor]. */
    var referenceViewYawSpeed: Float = 360f
    /**
     * At 0.5 the half-life halves at full camera speed. At 1 the camera has no effect.
     */
    var minViewSpeedFactor: Float = 0.5f

    /**
     * All three yaws agree afterwards, so the next step starts with no chase and no damping lag.
     */
    fun setImmediate(yaw: Float) {
        currentYaw = yaw
        targetYaw = yaw
        smoothTargetYaw = yaw
    }

    fun reset(yaw: Float) = setImmediate(yaw)

    /** Takes the yaw the entity really has (another writer may have moved it). */
    fun syncCurrentYaw(yaw: Float) {
        currentYaw = yaw
    }

    fun setTargetYaw(yaw: Float) {
        targetYaw = yaw
    }

    /**
     * Skips the rate-limited chase, so the next damped step heads straight for targetYaw.
     */
    fun snapSmoothTargetToTarget() {
        smoothTargetYaw = targetYaw
    }

    /** Sets the target and moves the smoothed target toward it by at most [rotationSpeed] × [deltaTime]. */
    fun setTargetYawSmooth(target: Float, deltaTime: Float, rotationSpeed: Float) {
        // Only the two targets move here; currentYaw waits for a later damped step.
        targetYaw = target
        smoothTargetYaw = constantTo(smoothTargetYaw, target, deltaTime, rotationSpeed)
    }

    /** Damps the yaw straight toward [target] with [halfLife]. */
    fun setRotationSmooth(target: Float, deltaTime: Float, halfLife: Float) {
        // Both targets jump, so a later extra-smooth step does not chase from an old smoothed
        // target.
        targetYaw = target
        smoothTargetYaw = target
        currentYaw = damperExactAngle(currentYaw, target, deltaTime, halfLife)
    }

    /** Chases the target at [targetYawRotationSpeed], then damps the yaw toward the chased target. */
    fun setRotationExtraSmooth(
        targetYaw: Float,
        deltaTime: Float,
        interpolationHalfLife: Float,
        targetYawRotationSpeed: Float,
        speedNorm: Float,
        viewYawSpeed: Float,
    ) {
        this.targetYaw = targetYaw
        // This uses the parameter, which shadows the property of the same name.
        smoothTargetYaw = constantTo(smoothTargetYaw, targetYaw, deltaTime, targetYawRotationSpeed)
        // The view-scaled half-life is floored at minHalfLife; maxHalfLife does not apply on this
        // path.
        currentYaw = damperExactAngle(currentYaw, smoothTargetYaw, deltaTime, viewScaledHalfLife(interpolationHalfLife, viewYawSpeed))
    }

    /**
     * One step toward [targetYaw]: the half-life comes from [halfLifeOverride], else from the gait
     * curve (or [baseHalfLife]), shortened while the camera turns fast.
     */
    fun update(
        targetYaw: Float,
        deltaTime: Float,
        speedNorm: Float,
        viewYawSpeed: Float,
        gaitAmount: Float?,
        halfLifeOverride: Float?,
    ) {
        // An override wins even when gaitAmount is given. With no gait amount or no curve,
        // baseHalfLife is used.
        val base = halfLifeOverride ?: gaitAmount?.let { gaitCurve?.evaluate(it) } ?: baseHalfLife
        setRotationExtraSmooth(targetYaw, deltaTime, base, targetYawRotationSpeed, speedNorm, viewYawSpeed)
    }

    /**
     * One damped step toward [targetYawDeg]: the smoothed target chases it at
     * [targetYawRotationSpeed] × [speedFactor] (the factor capped at [maxSpeedMultiplier]), and the
     * yaw follows with [baseHalfLife] clamped to [minHalfLife]..[maxHalfLife].
     */
    fun update(targetYawDeg: Float, deltaTime: Float, speedFactor: Float, maxSpeedMultiplier: Float) {
        targetYaw = targetYawDeg
        // A factor of 2 with cap 1.5 and 500 deg/s gives 750 deg/s. A zero or negative product
        // makes constantTo jump straight to the target.
        val speed = targetYawRotationSpeed * speedFactor.coerceAtMost(maxSpeedMultiplier)
        smoothTargetYaw = constantTo(smoothTargetYaw, targetYawDeg, deltaTime, speed)
        // coerceIn throws if minHalfLife is greater than maxHalfLife.
        currentYaw = damperExactAngle(currentYaw, smoothTargetYaw, deltaTime, baseHalfLife.coerceIn(minHalfLife, maxHalfLife))
    }

    private fun viewScaledHalfLife(halfLife: Float, viewYawSpeed: Float): Float {
        // View speed 180 against reference 360 gives ratio 0.5. With factor 0.5, half-life 0.15
        // becomes 0.15 × 0.75 = 0.1125. The ratio is capped at 1.
        val ratio = (abs(viewYawSpeed) / referenceViewYawSpeed).coerceIn(0f, 1f)
        return (halfLife * (1f + (minViewSpeedFactor - 1f) * ratio)).coerceAtLeast(minHalfLife)
    }

    companion object {
        /** Moves [current] toward [target] the short way round by at most [speed] × [deltaTime] degrees. */
        fun constantTo(current: Float, target: Float, deltaTime: Float, speed: Float): Float {
            // No rate limit here: the target is returned as given, not as current plus a wrapped
            // delta.
            if (speed <= 0f) return target
            // The delta stays in -180..180 so the turn goes the short way: from 170 to -170 the
            // delta is 20, not -340.
            val delta = Mth.wrapDegrees(target - current)
            val step = speed * deltaTime
            // The last step lands exactly on current + delta, so it never overshoots.
            return if (abs(delta) <= step) current + delta else current + step * Math.signum(delta)
        }

        /**
         * Exponential damping the short way round: after [halfLife] seconds half of the remaining
         * angle is covered, e.g. 90 degrees off with dt = halfLife leaves 45.
         */
        fun damperExactAngle(current: Float, target: Float, deltaTime: Float, halfLife: Float): Float {
            // A zero or negative half-life snaps to the target in one step.
            if (halfLife <= 0f) return current + Mth.wrapDegrees(target - current)
            // dt = halfLife gives alpha 0.5; dt = 2 × halfLife gives 0.75. Two half steps equal
            // one full step, so the result does not depend on frame rate.
            val alpha = 1f - 2f.pow(-deltaTime / halfLife)
            return current + Mth.wrapDegrees(target - current) * alpha
        }
    }
}

/**
 * A piecewise-linear curve of rotation half-life over gait amount (0 idle, 1 walk, 2 run,
 * 3 sprint): faster gaits turn the body quicker.
 */
class GaitCurve(private val points: List<Pair<Float, Float>>) {

    fun evaluate(gait: Float): Float {
        // An empty curve gives 0, which the gait-based update then lifts to minHalfLife.
        if (points.isEmpty()) return 0f
        if (gait <= points.first().first) return points.first().second
        if (gait >= points.last().first) return points.last().second
        // Points must be sorted by gait; the edge checks above keep i + 1 in range. Gait 1.5 on
        // the default curve gives 0.15 + (0.1 − 0.15) × 0.5 = 0.125.
        val i = points.indexOfLast { it.first <= gait }
        val (x0, y0) = points[i]
        val (x1, y1) = points[i + 1]
        return y0 + (y1 - y0) * (gait - x0) / (x1 - x0)
    }

    companion object {
        fun defaultHalfLifeCurve(): GaitCurve = GaitCurve(listOf(0f to 0.2f, 1f to 0.15f, 2f to 0.1f, 3f to 0.07f))
    }
}
