/*
 * Degree-based angle helpers: a shortest signed difference and a wrap into -180..180 that the
 * stepping and damping functions build on, plus conversions between Euler angles and JOML
 * quaternions in ZYX order.
 */
package cn.tallenia.spark_core.util.math

import net.minecraft.world.phys.Vec3
import org.joml.Quaterniond
import org.joml.Quaternionf
import org.joml.Vector3d
import org.joml.Vector3f
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.asin
import kotlin.math.atan2
import kotlin.math.exp
import kotlin.math.ln
import kotlin.math.sign

/**
 * 处理欧拉角与角度运算。
 */
object RotationMath {

    /**
     * 两个角度之间最短路径的差值（-180~180范围内）。
     */
    fun angleDelta(from: Float, to: Float): Float {
        // Kotlin % keeps the dividend's sign, so delta lies in (-360, 360) before folding; from
        // 350 to 10 gives -340, then +20.
        val delta = (to - from) % 360f
        return when {
            delta > 180f -> delta - 360f
            delta < -180f -> delta + 360f
            else -> delta
        }
    }

    /**
     * 两个角度差值的绝对值。
     */
    fun absAngleDelta(from: Float, to: Float): Float {
        return abs(angleDelta(from, to))
    }

    /**
     * 将角度规范到 -180~180 区间。
     */
    fun wrapDegrees(angle: Float): Float {
        // For example, 540 becomes 180 and stays; -190 becomes 170.
        var result = angle % 360.0f
        if (result > 180.0f) result -= 360.0f
        if (result < -180.0f) result += 360.0f
        return result
    }

    /**
     * 匀速角度插值。
     * @param maxSpeed 角速度，单位为度每单位 deltaTime。
     */
    fun interpolateAngleConstant(from: Float, to: Float, deltaTime: Float, maxSpeed: Float): Float {
        val delta = angleDelta(from, to)
        val maxStep = maxSpeed * deltaTime
        // When the remaining gap fits in one step it snaps to the target; from 170 to -170 (gap
        // 20) with a step of 5 it gives 175.
        return if (abs(delta) <= maxStep) wrapDegrees(to) else wrapDegrees(from + sign(delta) * maxStep)
    }

    /**
     * 帧率无关的精确阻尼器。
     * @param halfLife 半衰期，值越小变化越快
     */
    fun damperExactAngle(current: Float, target: Float, deltaTime: Float, halfLife: Float): Float {
        val delta = angleDelta(current, target)
        // A zero or negative half-life snaps to the target, which also avoids dividing by zero
        // below.
        if (halfLife <= 0.0f) return wrapDegrees(target)

        val k = ln(2.0f) / halfLife
        // factor equals 0.5^(deltaTime/halfLife); from 0 to 90 with halfLife 1 and deltaTime 1 it
        // closes half the gap, giving 45.
        val factor = exp(-k * deltaTime)
        return wrapDegrees(current + delta * (1.0f - factor))
    }

    /**
     * 将欧拉角转换为四元数（角度值）。
     * @param euler 欧拉角，x=pitch, y=yaw, z=roll，单位为度
     */
    fun eulerToQuaternion(euler: Vec3): Quaternionf {
        val pitchRad = Math.toRadians(euler.x).toFloat()
        val yawRad = Math.toRadians(euler.y).toFloat()
        val rollRad = Math.toRadians(euler.z).toFloat()

        // Roll goes in as the Z angle, yaw as Y and pitch as X.
        val q = Quaternionf().rotateZYX(rollRad, yawRad, pitchRad)

        return q
    }

    /**
     * 从弧度的欧拉角转换为四元数。
     */
    fun eulerToQuaternionRad(pitch: Float, yaw: Float, roll: Float): Quaternionf {
        val q = Quaternionf().rotateZYX(roll, yaw, pitch)
        return q
    }

    /**
     * 将四元数转换为欧拉角（角度值）。
     */
    fun quaternionToEuler(quat: Quaternionf): Vec3 {
        val euler = Vector3f()
        // Fills x, y and z in radians with the same axis layout eulerToQuaternion reads, so the
        // result is in degrees.
        quat.getEulerAnglesZYX(euler)
        return Vec3(
            Math.toDegrees(euler.x.toDouble()),
            Math.toDegrees(euler.y.toDouble()),
            Math.toDegrees(euler.z.toDouble())
        )
    }

    /**
     * 将四元数转换为弧度欧拉角。
     */
    fun quaternionToEulerRad(quat: Quaterniond): Vector3d {
        val angles = Vector3d()
        val sinr_cosp = 2 * (quat.w * quat.x + quat.y * quat.z)
        val cosr_cosp = 1 - 2 * (quat.x * quat.x + quat.y * quat.y)
        angles.x = atan2(sinr_cosp, cosr_cosp)

        val sinp = 2 * (quat.w * quat.y - quat.z * quat.x)
        // Rounding can push sinp past ±1, where asin is undefined, so it clamps to ±π/2.
        angles.y = if (abs(sinp) >= 1) PI / 2 * sign(sinp) else asin(sinp)

        val siny_cosp = 2 * (quat.w * quat.z + quat.x * quat.y)
        val cosy_cosp = 1 - 2 * (quat.y * quat.y + quat.z * quat.z)
        angles.z = atan2(siny_cosp, cosy_cosp)

        // Angles are radians about x, y and z.
        return angles
    }
}
