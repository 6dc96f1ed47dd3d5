package cn.tallenia.spark_core.animation.rotation

/**
 * 用于旋转与转身系统的数学工具。
 *
 * 所有角度输入均以度为单位。
 * 所有补间/阻尼行为均与帧率无关。
 *
 * 此对象仅操作角度和时间标量。
 */
object RotationMath {

    /**
     * 将角度（度）规范化到 [-180, 180] 范围内。
     *
     * 例如：350° → -10°，-190° → 170°
     */
    fun wrapDegrees(angle: Float): Float {
        // Kotlin % keeps the sign of the dividend, so the result lies in (-360, 360) before the
        // two corrections fold it into range; e.g. -190 % 360 = -190, then +360 gives 170.
        var result = angle % 360f
        if (result > 180f) result -= 360f
        if (result < -180f) result += 360f
        return result
    }

    /**
     * 将角度展开到参考角度附近，使结果与参考值之差位于 [-180, 180] 范围内，
     * 避免角度值出现跳变。
     */
    fun unwrapDegrees(angle: Float, reference: Float): Float {
        // Example: angle 10, reference 350 gives 350 + wrap(-340) = 350 + 20 = 370, staying
        // continuous with the reference instead of jumping to 10.
        return reference + wrapDegrees(angle - reference)
    }

    /**
     * 线性插值两个标量值（角度格式）。
     *
     * 不应用最短路径换行。
     */
    fun lerp(a: Float, b: Float, t: Float): Float {
        return a + (b - a) * t
    }

    /**
     * 在两个角度之间进行恒定角速度插值。
     *
     * 遵守 [maxSpeed]（度/秒）的上限。始终沿最短角度路径移动。
     *
     * @param from 当前角度（度）
     * @param to 目标角度（度）
     * @param deltaTime 时间步长（秒）
     * @param maxSpeed 最大角速度（度/秒）
     * @return 更新后的角度，经过换行处理
     */
    fun interpolateAngleConstant(from: Float, to: Float, deltaTime: Float, maxSpeed: Float): Float {
        val delta = wrapDegrees(to - from)
        val maxStep = maxSpeed * deltaTime

        // Snapping to the target once it is within one step avoids overshooting and oscillating
        // around it; a zero or negative maxStep only snaps when delta is exactly zero.
        return if (kotlin.math.abs(delta) <= maxStep) {
            wrapDegrees(to)
        } else {
            wrapDegrees(from + kotlin.math.sign(delta) * maxStep)
        }
    }

    /**
     * 平滑阻尼角度插值到目标值。
     *
     * 使用指数衰减实现与帧率无关的行为。
     *
     * @param current 当前角度（度）
     * @param target 目标角度（度）
     * @param deltaTime 时间步长（秒）
     * @param halfLife 衰减半衰期（秒）
     * @return 更新后的角度，经过换行处理
     */
    fun damperExactAngle(current: Float, target: Float, deltaTime: Float, halfLife: Float): Float {
        val delta = wrapDegrees(target - current)

        // A non-positive half-life would divide by zero below, so it is treated as an instant
        // snap.
        if (halfLife <= 0f) {
            return wrapDegrees(target)
        }

        val k = kotlin.math.ln(2f) / halfLife
        val factor = kotlin.math.exp(-k * deltaTime)
        // With deltaTime equal to halfLife, factor is 0.5 and the angle covers half the wrapped
        // gap, regardless of how the time is split into frames.
        val newValue = current + delta * (1f - factor)

        return wrapDegrees(newValue)
    }

    /**
     * 计算两个角度之间的有符号差异，经过换行处理。
     *
     * 结果始终在 [-180, 180] 范围内，表示最短角度差异。
     */
    fun angleDelta(from: Float, to: Float): Float {
        return wrapDegrees(to - from)
    }

    /**
     * 计算两个角度之间的绝对最小角度差异。
     */
    fun absAngleDelta(from: Float, to: Float): Float {
        return kotlin.math.abs(angleDelta(from, to))
    }
}
