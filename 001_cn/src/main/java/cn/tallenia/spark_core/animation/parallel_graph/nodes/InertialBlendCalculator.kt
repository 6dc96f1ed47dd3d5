/*
 * Fades out an interrupted animation by adding a decaying offset to the new pose, rather than
 * interpolating between the two poses. applyPose walks every bone of the current pose and looks up
 * the same bone in the old pose and in the old pose's previous frame. For each position, rotation
 * and scale vector it adds a quintic-decayed offset from decayedOffset. applyRootMotion weights
 * the old root motion by the same offset curve, and both return the current data unchanged once
 * alpha reaches 1.
 */
package cn.tallenia.spark_core.animation.parallel_graph.nodes

import cn.tallenia.spark_core.animation.anim.KeyAnimData
import cn.tallenia.spark_core.animation.parallel_graph.data.PoseData
import cn.tallenia.spark_core.animation.parallel_graph.data.RootMotionData
import net.minecraft.world.phys.Vec3
import org.joml.Quaternionf

/**
 * 惯性过渡：不再在两个姿态之间线性插值，而是把旧姿态相对新姿态的偏移（及其速度）
 * 用五次多项式在过渡时间内衰减到 0，叠加在新姿态上。
 */
internal object InertialBlendCalculator {
    /** 快照以游戏刻采样，前后两帧快照相隔 1/20 秒。 */
    private const val SNAPSHOT_INTERVAL_SECONDS = 0.05f

    /**
     * [animationPose] 是打断时保留的旧姿态，[previousPose] 是它前一帧的姿态（用于估计速度），
     * [alpha] 是过渡进度 0..1，[duration] 是过渡时长（秒）。
     */
    fun applyPose(
        animationPose: PoseData,
        previousPose: PoseData?,
        currentPose: PoseData,
        alpha: Float,
        duration: Float
    ): PoseData {
        val t = alpha.coerceIn(0f, 1f)
        if (t >= 1f) return currentPose
        // 速度项按过渡时长换算：偏移每秒的变化量乘以时长，才与归一化时间 t 的多项式同单位。
        val velocityScale = if (duration.isFinite() && duration > 0f) duration / SNAPSHOT_INTERVAL_SECONDS else 0f
        return currentPose.applyModifier { boneName, current ->
            val source = animationPose.boneTransforms[boneName] ?: return@applyModifier current
            // With no previous frame the velocity is zero, and only the offset decays.
            val previous = previousPose?.boneTransforms?.get(boneName)
            KeyAnimData(
                position = current.position.add(decayedOffset(source.position, previous?.position, current.position, t, velocityScale)),
                rotation = current.rotation.add(decayedOffset(source.rotation, previous?.rotation, current.rotation, t, velocityScale)),
                scale = current.scale.add(decayedOffset(source.scale, previous?.scale, current.scale, t, velocityScale))
            )
        }
    }

    /**
     * 旧根运动按同一衰减曲线淡出，新根运动补足其余权重。
     */
    fun applyRootMotion(
        currentRootMotion: RootMotionData,
        animationRootMotion: RootMotionData,
        alpha: Float
    ): RootMotionData {
        val t = alpha.coerceIn(0f, 1f)
        if (t >= 1f) return currentRootMotion
        // Example: t = 0.5 gives 1 - 0.125 × (10 - 7.5 + 1.5) = 0.5, an even mix. At t = 0 the old
        // root motion is kept whole.
        val keep = offsetDecay(t)
        return currentRootMotion.copy(
            translation = currentRootMotion.translation.lerp(animationRootMotion.translation, keep.toDouble()),
            rotation = Quaternionf(currentRootMotion.rotation).slerp(animationRootMotion.rotation, keep)
        )
    }

    private fun decayedOffset(source: Vec3, previous: Vec3?, target: Vec3, t: Float, velocityScale: Float): Vec3 {
        val offset = source.subtract(target)
        // The velocity is the old pose's movement over its last snapshot, taken as source minus
        // previous and scaled to the transition length.
        val velocity = previous?.let { source.subtract(it).scale(velocityScale.toDouble()) } ?: Vec3.ZERO
        // At t = 0, h0 is 1 and h1 is 0, so the result equals the full offset and the new pose
        // plus the offset reproduces the old pose exactly.
        val h0 = offsetDecay(t).toDouble()
        val h1 = velocityDecay(t).toDouble()
        return Vec3(
            component(offset.x, velocity.x, h0, h1),
            component(offset.y, velocity.y, h0, h1),
            component(offset.z, velocity.z, h0, h1)
        )
    }

    // 速度把偏移推离目标时会越过目标，此时只衰减偏移本身。
    private fun component(offset: Double, velocity: Double, h0: Double, h1: Double): Double =
        if (offset * velocity > 0.0) offset * h0 else offset * h0 + velocity * h1

    /** 偏移的衰减：t=0 时为 1，t=1 时为 0，两端速度与加速度为 0。 */
    private fun offsetDecay(t: Float): Float = 1f - t * t * t * (10f - 15f * t + 6f * t * t)

    /** 初速度的贡献：t=0 时斜率为 1，t=1 时值、速度、加速度均为 0。 */
    private fun velocityDecay(t: Float): Float = t - 6f * t * t * t + 8f * t * t * t * t - 3f * t * t * t * t * t
}
