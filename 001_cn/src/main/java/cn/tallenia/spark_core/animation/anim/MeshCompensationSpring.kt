/*
 * Moves a vertical offset toward zero by one implicit damped-spring step per call, keeping it
 * within [-maxOffset, 0] and returning the offset and velocity to feed into the next step.
 */
package cn.tallenia.spark_core.animation.anim

import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

/**
 * 二阶弹簧步进：
 * - 目标值固定为 0
 * - 只允许向下补偿（$offsetY <= 0$）
 * - 每步以隐式方式求解位置
 * - 支持频率/阻尼两种参数
 */
internal object MeshCompensationSpring {

    data class Output(
        val offsetY: Double,
        val velY: Double
    )

    /**
     * 执行一步阻尼谐振子积分，将节点位置向 0 推进。
     */
    fun step(
        offsetY: Double,
        velY: Double,
        freqHz: Double,
        damping: Double,
        dtSeconds: Double,
        maxOffset: Double
    ): Output {
        if (dtSeconds <= 0.0) return Output(
            offsetY = clamp(offsetY, maxOffset),
            velY = 0.0
        )
        /**
         * Zero frequency or no allowed range puts the node at rest at 0.
         */
        if (freqHz <= 1e-9 || maxOffset <= 0.0) return Output(0.0, 0.0)

        val omega = 2.0 * Math.PI * freqHz
        val f = 1.0 + 2.0 * dtSeconds * damping * omega
        val oo = omega * omega
        val dtOo = dtSeconds * oo
        val dt2oo = dtSeconds * dtOo
        val invDet = 1.0 / (f + dt2oo)

        /**
         * Backward Euler solving v1 = v0 - dt(omega²x1 + 2·damping·omega·v1) with x1 = x0 + dt·v1;
         * e.g. omega 10, dt 0.1, damping 1, x -1, v 0 gives f 3, invDet 0.25, x -0.75, v 2.5.
         */
        var newX = (f * offsetY + dtSeconds * velY) * invDet
        var newV = (velY - dtOo * offsetY) * invDet

        // 触及边界时清零朝边界外的速度
        val clampedX = clamp(newX, maxOffset)
        if (!nearlyEqual(clampedX, newX)) {
            newX = clampedX
            newV = 0.0
        } else {
            if (newX >= -1e-12 && newV > 0.0) newV = 0.0
            if (newX <= -maxOffset + 1e-12 && newV < 0.0) newV = 0.0
        }

        return Output(newX, newV)
    }

    private fun clamp(value: Double, maxOffset: Double): Double = min(0.0, max(-maxOffset, value))

    private fun nearlyEqual(a: Double, b: Double, eps: Double = 1e-12): Boolean = abs(a - b) <= eps
}
