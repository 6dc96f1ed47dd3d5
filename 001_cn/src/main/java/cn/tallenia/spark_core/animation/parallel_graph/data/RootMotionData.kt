/*
 * Blends several root motions into one frame delta: start from IDENTITY, call accumulateWithBlend
 * once per source, then call makeUpToFullWeight once. Translations are summed after scaling each
 * by its weight and are never divided by the total weight. Rotations are summed as raw quaternion
 * components, and the running total weight is carried in weight.
 */
package cn.tallenia.spark_core.animation.parallel_graph.data

import cn.tallenia.spark_core.animation.anim.play.root.AxisMask
import net.minecraft.world.phys.Vec3
import org.joml.Quaternionf

/**
 * 根运动数据：一帧的位移与旋转增量。
 *
 * 混合时以 [IDENTITY]（累计权重 0）为起点，依次 [accumulateWithBlend]，
 * 最后 [makeUpToFullWeight] 把不足 1 的权重以恒等变换补齐并归一化旋转。
 */
data class RootMotionData(
    val translation: Vec3,
    val rotation: Quaternionf,
    val weight: Float = 1f,
    val blendWeight: Float = 1f,
    val axisMask: AxisMask? = null,
    val sourceAnimation: String? = null,
    val scale: Float = 1f,
) {
    /**
     * 累加一个按 [weight] 加权的根运动：位移按权重相加，旋转按权重相加（同半球），权重累计。
     */
    fun accumulateWithBlend(next: RootMotionData, weight: Float): RootMotionData {
        // A zero or negative weight leaves the accumulator unchanged, so its total weight does not
        // grow.
        if (weight <= 0f) return this
        // While nothing has been accumulated, the sum starts from the zero quaternion, so
        // IDENTITY's own identity rotation adds nothing. For example,
        // IDENTITY.accumulateWithBlend(a, 0.5f) gives rotation 0.5·a and weight 0.5.
        val rotationSum = if (this.weight <= 0f) {
            Quaternionf(0f, 0f, 0f, 0f)
        } else {
            Quaternionf(rotation)
        }
        val nextRotation = next.rotation
        // Quaternions q and -q are the same rotation; flip to the sum's hemisphere before adding.
        val sign = if (this.weight > 0f && rotationSum.dot(nextRotation) < 0f) -weight else weight
        rotationSum.x += nextRotation.x * sign
        rotationSum.y += nextRotation.y * sign
        rotationSum.z += nextRotation.z * sign
        rotationSum.w += nextRotation.w * sign
        return copy(
            translation = translation.add(next.translation.scale(weight.toDouble())),
            rotation = rotationSum,
            weight = this.weight + weight,
        )
    }

    /**
     * 不足 1 的累计权重由恒等变换补齐（位移不变），随后归一化旋转，结果权重为 1。
     */
    fun makeUpToFullWeight(): RootMotionData {
        val rotationSum = Quaternionf(rotation)
        val remaining = 1f - weight
        if (remaining > 0f) {
            // The missing weight is added as identity on the same side as w. For example, weight
            // 0.5 with w = 0.3 becomes w = 0.8 before normalizing, which gives a rotation halfway
            // toward identity.
            rotationSum.w += if (rotationSum.w < 0f) -remaining else remaining
        }
        val lengthSq = rotationSum.lengthSquared()
        // A near-zero or non-finite sum cannot be normalized, so it falls back to the identity
        // rotation.
        val normalized = if (lengthSq > 1.0e-12f && lengthSq.isFinite()) rotationSum.normalize() else Quaternionf()
        return copy(rotation = normalized, weight = 1f)
    }

    companion object {
        /** 零位移、无旋转的满权重根运动。 */
        @JvmField
        val ZERO = RootMotionData(Vec3.ZERO, Quaternionf(), 1f, 1f)

        /** 混合累加的起点：尚未累计任何权重。 */
        @JvmField
        val IDENTITY = RootMotionData(Vec3.ZERO, Quaternionf(), 0f, 1f)
    }
}
