/*
 * Blend helpers for the animation graph: weight normalization, blending a list of poses, weighted
 * summing of position, rotation and scale transforms, input checks and a per-frame blend-factor
 * step. blendPoses normalizes through normalizeWeights and folds the poses pairwise through
 * PoseData.blend. The other functions are independent and keep no shared state.
 */
package cn.tallenia.spark_core.animation.parallel_graph.utils

import cn.tallenia.spark_core.animation.anim.KeyAnimData
import cn.tallenia.spark_core.animation.parallel_graph.data.PoseData
import net.minecraft.world.phys.Vec3

/**
 * # 混合工具函数
 *
 * 提供各种混合操作的工具函数。
 *
 */
object BlendUtils {

    /**
     * 标准化权重列表
     *
     * 确保所有权重之和为1。
     *
     * @param weights 权重列表
     * @return 标准化后的权重列表
     */
    fun normalizeWeights(weights: List<Float>): List<Float> {
        // Weights [1, 3] give total 4 and return [0.25, 0.75]. An empty list sums to 0, so the
        // else branch returns an empty list.
        val total = weights.sum()
        // A zero or negative total falls to the equal split, so [0, 0] becomes [0.5, 0.5].
        return if (total > 0) {
            weights.map { it / total }
        } else {
            // 如果总和为 0，则均分
            List(weights.size) { 1.0f / weights.size }
        }
    }

    /**
     * 混合多个姿态
     *
     * 使用指定的权重混合多个姿态。
     *
     * @param poses 姿态列表
     * @param weights 权重列表
     * @param normalize 是否标准化权重
     * @return 混合后的姿态数据
     */
    fun blendPoses(
        poses: List<PoseData>,
        weights: List<Float>,
        normalize: Boolean = true
    ): PoseData {
        // 验证输入
        require(poses.size == weights.size) {
            "姿态数量(${poses.size})和权重数量(${weights.size})必须相同"
        }

        // Unlike validateBlendInputs, an empty input is allowed here and yields an empty pose.
        if (poses.isEmpty()) {
            return PoseData.empty()
        }

        // A single pose is returned as is and its weight is ignored.
        if (poses.size == 1) {
            return poses[0]
        }

        // 标准化权重
        val finalWeights = if (normalize) normalizeWeights(weights) else weights

        // 使用第一个姿态作为基础
        var result = poses[0]

        // 线性混合所有姿态
        for (i in 1 until poses.size) {
            // alpha is pose i's weight over the running sum of weights 0..i. With weights [0.2,
            // 0.3, 0.5], step 1 gives 0.3/0.5 = 0.6 and step 2 gives 0.5/1.0 = 0.5. A prefix sum
            // of zero or less gives alpha 0.
            val alpha = finalWeights.subList(0, i + 1).sum().takeIf { it > 0 }
                ?.let { totalWeight -> finalWeights[i] / totalWeight } ?: 0.0f
            result = result.blend(poses[i], alpha)
        }

        return result
    }

    /**
     * 混合变换列表
     *
     * 将多个变换按权重混合，用于多输入贡献的场景。
     *
     * @param contributions 变换贡献列表
     * @param normalize 是否标准化权重
     * @return 混合后的变换
     */
    fun blendComponentTransforms(
        contributions: List<Pair<KeyAnimData, Float>>,
        normalize: Boolean = true
    ): KeyAnimData {
        // An empty list returns a default KeyAnimData.
        if (contributions.isEmpty()) {
            return KeyAnimData()
        }

        // A single contribution is returned whatever its weight.
        if (contributions.size == 1) {
            return contributions[0].first
        }

        // 计算权重总和
        val totalWeight = contributions.sumOf { it.second.toDouble() }
        // When the weights cancel or are all zero, no division happens and the last transform
        // wins.
        if (totalWeight <= 0) {
            return contributions.last().first // 返回最后一个变换
        }

        // 累加变换
        var blendedPos = Vec3.ZERO
        var blendedRot = Vec3.ZERO
        // Scale starts at zero, not one, so the result's scale is a weighted sum like position and
        // rotation.
        var blendedScale = Vec3.ZERO

        // With weights 1 and 3 (normalized 0.25 and 0.75), positions (4,0,0) and (8,0,0) sum to
        // (7,0,0).
        for ((transform, weight) in contributions) {
            val finalWeight = if (normalize) {
                (weight / totalWeight).coerceIn(0.0, 1.0)
            } else {
                // Without normalization each weight is only clamped to [0, 1], so weights 1 and 1
                // double every component.
                weight.toDouble().coerceIn(0.0, 1.0)
            }

            blendedPos = blendedPos.add(transform.position.scale(finalWeight))
            blendedRot = blendedRot.add(transform.rotation.scale(finalWeight))
            blendedScale = blendedScale.add(transform.scale.scale(finalWeight))
        }

        return KeyAnimData(blendedPos, blendedRot, blendedScale)
    }

    /**
     * 验证混合输入
     *
     * 检查混合节点的输入是否有效。
     *
     * @param poses 姿态列表
     * @param weights 权重列表
     * @throws IllegalArgumentException 如果输入无效
     */
    fun validateBlendInputs(poses: List<PoseData>, weights: List<Float>) {
        require(poses.size == weights.size) {
            "姿态数量(${poses.size})和权重数量(${weights.size})必须相同"
        }
        require(poses.isNotEmpty()) {
            "姿态列表不能为空"
        }
    }

    /**
     * 计算平滑混合因子
     *
     * 使用指数平滑计算混合因子。
     *
     * @param current 当前值
     * @param target 目标值
     * @param deltaTime 时间差
     * @param smoothTime 平滑时间
     * @return 平滑后的混合因子
     */
    fun smoothAlpha(
        current: Float,
        target: Float,
        deltaTime: Float,
        smoothTime: Float
    ): Float {
        // A non-positive smoothTime or deltaTime snaps straight to the target.
        if (smoothTime <= 0 || deltaTime <= 0) {
            return target
        }

        // 指数平滑
        val t = if (smoothTime < 0.0001f) 0.0001f else smoothTime
        // k is the elapsed fraction of smoothTime, capped at 1. With current 0, target 1,
        // deltaTime 0.016 and smoothTime 0.1, k is 0.16 and the result is 0.16. Once deltaTime is
        // at least smoothTime, the target is reached in one step.
        val k = (deltaTime / t).coerceIn(0.0f, 1.0f)
        return current + (target - current) * k
    }
}
