/*
 * Converts between yaw angles in degrees and local forward/left input axes, and derives speed,
 * movement yaw and target pitch from vectors. The methods are pure functions.
 * inputYawFromLocalAxes and localAxesFromWorldYaw invert each other around the same base yaw
 * through the offset atan2(-left, forward).
 */
package cn.tallenia.spark_core.animation.parallel_graph.input

import net.minecraft.util.Mth
import net.minecraft.world.phys.Vec3
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * ALS Base 风格移动数学：在朝向与世界方向、局部输入轴之间换算。
 *
 */
public object AnimationLocomotionMath {
    private const val EPSILON = 1.0E-4f

    public fun speedFromInput(forwardAxis: Float, leftAxis: Float, sprinting: Boolean): Float {
        // Diagonal input is clamped to length 1, so forward 1 with left 1 gives 1, or 1.5 when
        // sprinting.
        val inputMagnitude = sqrt(forwardAxis * forwardAxis + leftAxis * leftAxis).coerceIn(0f, 1f)
        return if (sprinting) {
            (inputMagnitude * 1.5f).coerceAtMost(1.5f)
        } else {
            inputMagnitude
        }
    }

    public fun inputYawFromLocalAxes(baseYawDeg: Float, forwardAxis: Float, leftAxis: Float): Float? {
        val magnitude = sqrt(forwardAxis * forwardAxis + leftAxis * leftAxis)
        if (magnitude <= EPSILON) {
            return null
        }
        // Left is negated, so forward 0 with left 1 gives atan2(-1, 0) = -90, meaning base yaw
        // minus 90.
        val localYawOffset = Math.toDegrees(atan2(-leftAxis.toDouble(), forwardAxis.toDouble())).toFloat()
        return Mth.wrapDegrees(baseYawDeg + localYawOffset)
    }

    public fun localAxesFromWorldYaw(baseYawDeg: Float, inputYawDeg: Float, magnitude: Float): LocalLocomotionAxes {
        // NaN or infinite magnitudes become 0. The sqrt(2) ceiling lets a 45-degree input reach 1
        // on both axes.
        val clampedMagnitude = if (magnitude.isFinite()) magnitude.coerceIn(0f, 1.4142135f) else 0f
        if (clampedMagnitude <= EPSILON) {
            return LocalLocomotionAxes(0f, 0f)
        }
        val localYawRad = Math.toRadians(Mth.wrapDegrees(inputYawDeg - baseYawDeg).toDouble())
        return LocalLocomotionAxes(
            forward = (cos(localYawRad) * clampedMagnitude).toFloat().coerceIn(-1f, 1f),
            left = (-sin(localYawRad) * clampedMagnitude).toFloat().coerceIn(-1f, 1f)
        )
    }

    public fun movementYawFromVelocity(velocity: Vec3): Float? {
        val horizontalSqr = velocity.x * velocity.x + velocity.z * velocity.z
        if (horizontalSqr <= 1.0E-8f) {
            return null
        }
        // Velocity (0, 0, 1) gives yaw 0, and (1, 0, 0) gives -90.
        return Mth.wrapDegrees(Math.toDegrees(atan2(-velocity.x, velocity.z)).toFloat())
    }

    public fun targetHeightPitchDeg(ownerCenter: Vec3, targetCenter: Vec3): Float {
        val delta = targetCenter.subtract(ownerCenter)
        val horizontalDistance = sqrt(delta.x * delta.x + delta.z * delta.z).coerceAtLeast(1.0e-6)
        // The result is negative when the target is higher: a rise of 1 over a horizontal distance
        // of 1 gives -45. The 1e-6 floor keeps a target straight above finite, at about -90.
        return Math.toDegrees(-atan2(delta.y, horizontalDistance)).toFloat()
    }
}
