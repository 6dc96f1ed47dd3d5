/*
 * Moves along a fixed direction at strength units per second of simulation time, optionally scaled
 * by a curve over progress from 0 to 1. currentTime grows with each step call, and status.finished
 * is set once it reaches a positive duration. clone carries over the time and status flags so the
 * copy continues from the same point, and resetTime rewinds it.
 */
package cn.tallenia.spark_core.animation.anim.play.root

import net.minecraft.world.phys.Vec3

/**
 * 常量力源——恒定位移/加速移动
 *
 * 配置方向和强度，每 tick 输出恒定的位移增量。持续时间到达后自动结束。
 *
 * @param forceDir 力方向（归一化后决定移动方向）
 * @param strength 力的强度（每秒位移量）
 * @param strengthOverTime 可选的时间曲线——给定 0~1 的进度输出强度乘数
 */
class ConstantForceSource(
    override val id: Int,
    override val priority: Int,
    override val mode: AccumulateMode,
    val forceDir: Vec3,
    val strength: Double,
    override val duration: Double,
    val strengthOverTime: ((Double) -> Double)? = null,
    override val settings: RootMotionSettings = RootMotionSettings()
) : RootMotionSource {
    override val status: RootMotionStatus = RootMotionStatus()

    var currentTime: Double = 0.0
        private set

    override fun step(simulationTime: Double, tickTime: Double, context: RootMotionContext): RootMotionFrame {
        currentTime += simulationTime

        // 检查是否完成
        if (duration > 0 && currentTime >= duration) {
            status.finished = true
        }

        // 计算当前强度
        var currentStrength = strength
        if (strengthOverTime != null && duration > 0) {
            // With duration 2 and currentTime 0.5, progress is 0.25. The curve is skipped when
            // duration is zero or less.
            val progress = (currentTime / duration).coerceIn(0.0, 1.0)
            currentStrength *= strengthOverTime(progress)
        }

        // 恒定方向 × 强度 = 每 tick 的位移增量
        val dir = forceDir.normalize()
        // For example, direction (3, 0, 0), strength 4 and simulationTime 0.05 give (0.2, 0, 0).
        var deltaPos = dir.scale(currentStrength * simulationTime)

        // Z 轴豁免
        if (settings.ignoreZAccumulate) {
            deltaPos = Vec3(deltaPos.x, 0.0, deltaPos.z)
        }

        return RootMotionFrame(
            deltaPosWorld = deltaPos,
            deltaYaw = 0.0
        )
    }

    override fun isFinished(): Boolean = status.finished

    override fun clone(): RootMotionSource {
        val copy = ConstantForceSource(
            id, priority, mode, forceDir, strength, duration,
            strengthOverTime, settings.copy()
        )
        copy.currentTime = currentTime
        copy.status.finished = status.finished
        copy.status.markedForRemoval = status.markedForRemoval
        return copy
    }

    /** 重置内部时间（用于重新使用同一源实例） */
    fun resetTime() {
        currentTime = 0.0
        status.finished = false
    }
}
