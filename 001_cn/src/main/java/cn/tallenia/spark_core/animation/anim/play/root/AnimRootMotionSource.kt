/*
 * Caches the latest position and yaw deltas pushed in through updateFromAccumulator and replays
 * them as a RootMotionFrame, scaled by a weight clamped to 0..1. step never clears the cache, so
 * every call returns the same frame until the next update or clear. The source never ends by
 * itself.
 */
package cn.tallenia.spark_core.animation.anim.play.root

import net.minecraft.world.phys.Vec3

/**
 * 动画片段根运动源（内部使用）
 *
 * 包装累加器的快照数据，按权重缩放后构造 RootMotionFrame，
 * 使动画驱动的增量能以统一的 RootMotionSource 形式被消费。
 */
internal class AnimRootMotionSource(
    override val id: Int
) : RootMotionSource {
    override val priority: Int = 0
    /**
     * Mode is mutable because each updateFromAccumulator call overwrites it with the accumulator's
     * mode.
     */
    override var mode: AccumulateMode = AccumulateMode.ADDITIVE
    override val duration: Double = -1.0
    override val status: RootMotionStatus = RootMotionStatus()
    override val settings: RootMotionSettings = RootMotionSettings()

    private var cachedDeltaPos: Vec3 = Vec3.ZERO
    private var cachedDeltaYaw: Double = 0.0
    private var weight: Double = 1.0

    /**
     * 从累加器更新缓存。
     * @param deltaPos 累加器计算的位移增量
     * @param deltaYaw 累加器计算的 yaw 偏移增量
     * @param w 融合权重
     * @param accumulateMode 累加模式
     */
    fun updateFromAccumulator(deltaPos: Vec3, deltaYaw: Double, w: Double, accumulateMode: AccumulateMode) {
        cachedDeltaPos = deltaPos
        cachedDeltaYaw = deltaYaw
        // Out-of-range weights are clamped, so w = 1.5 becomes 1.0 and w = -0.2 becomes 0.0.
        weight = w.coerceIn(0.0, 1.0)
        mode = accumulateMode
    }

    override fun step(simulationTime: Double, tickTime: Double, context: RootMotionContext): RootMotionFrame {
        // simulationTime and tickTime are ignored. For example, cached (2, 0, 4) with weight 0.5
        // gives (1, 0, 2), and a yaw of 10 gives 5.
        val effectivePos = cachedDeltaPos.scale(weight)
        val effectiveYaw = cachedDeltaYaw * weight

        return RootMotionFrame(effectivePos, effectiveYaw)
    }

    override fun isFinished(): Boolean = false // 持续存在，不会自行结束

    override fun clone(): RootMotionSource {
        val copy = AnimRootMotionSource(id)
        copy.cachedDeltaPos = cachedDeltaPos
        copy.cachedDeltaYaw = cachedDeltaYaw
        copy.weight = weight
        copy.mode = mode
        return copy
    }

    /** 清空缓存 */
    fun clear() {
        cachedDeltaPos = Vec3.ZERO
        cachedDeltaYaw = 0.0
        // A new instance starts with weight 1.0, but clear sets it to 0.0, so step returns a zero
        // frame until the next update.
        weight = 0.0
        mode = AccumulateMode.ADDITIVE
    }
}
