package cn.tallenia.spark_core.animation.rotation

import cn.tallenia.spark_core.animation.parallel_graph.data.DistanceCurve

/**
 * 转身播放速率计算器。
 *
 * 用于在转身动画播放期间计算播放速率。
 *
 * @property minPlayRate 允许的最小播放速率。
 * @property maxPlayRate 允许的最大播放速率。
 * @property referenceAngle 90 度转身的参考角度（用于归一化）。
 * @property enabled 是否启用速率匹配。
 */
class TurnPlayRateCalculator {

    var minPlayRate: Float = 0.5f
    var maxPlayRate: Float = 2.0f
    var referenceAngle: Float = 90f
    var enabled: Boolean = true

    /**
     * 根据剩余旋转距离计算播放速率。
     *
     * 将角色实际需要旋转的角度与动画剩余旋转进行比较。
     * 如果角色需要旋转的角度超过动画的剩余范围 → 加速。
     * 如果角色已经接近目标 → 减速。
     *
     * @param remainingAngle 角色需要旋转的绝对角度（度）
     * @param animRemainingRotation 动画内剩余未播放的旋转角度（度）
     * @param animRemainingTime 动画剩余时长（秒）
     * @return playRate multiplier
     */
    fun calculate(
        remainingAngle: Float,
        animRemainingRotation: Float,
        animRemainingTime: Float
    ): Float {
        if (!enabled) return 1f

        // 动画已结束或几乎结束
        if (animRemainingRotation <= 0f || animRemainingTime <= 0f) {
            return 1f
        }

        // 需要面对的绝对角度
        val absRemaining = kotlin.math.abs(remainingAngle)

        // 比较角色需要旋转的角度 vs 动画剩余可旋转的角度
        // 如果角色需要旋转的角度大于动画剩余范围，则需要加速播放
        // ratio > 1 means we need to rotate more than animation has left → speed up
        // ratio < 1 means we're close to target → slow down
        val ratio = absRemaining / animRemainingRotation

        return ratio.coerceIn(minPlayRate, maxPlayRate)
    }

    /**
     * 根据动画进度计算播放速率（简化版本）。
     *
     * 假设动画进度已知，通过比较实际剩余角度与预期剩余角度
     * 来计算播放速率。
     *
     * @param currentAngleDelta 当前角度差异（正值=需要向右转）
     * @param animProgress 动画进度 [0, 1]
     * @return playRate multiplier
     */
    fun calculateFromProgress(
        currentAngleDelta: Float,
        animProgress: Float
    ): Float {
        if (!enabled) return 1f

        // 动画已结束
        if (animProgress >= 1f) return 1f

        // 剩余角度的绝对值
        val absAngle = kotlin.math.abs(currentAngleDelta)

        // 预期进度（基于剩余角度）
        // 假设线性进展，剩余角度 a 对应进度 1 - a / referenceAngle
        val expectedProgress = 1f - (absAngle / referenceAngle).coerceIn(0f, 1f)

        // 如果实际进展比预期快，减速
        // 如果实际进展比预期慢，加速
        val progressDelta = animProgress - expectedProgress

        // 将进度差异转换为播放速率调整
        // 0.1 进度差异 ≈ 20% 速度调整
        val adjustment = 1f - (progressDelta * 2f)

        return adjustment.coerceIn(minPlayRate, maxPlayRate)
    }

    /**
     * 根据动画进度估算剩余旋转角度。
     *
     * 转身动画旋转模式：
     * - progress 0.0 → remaining = referenceAngle（还需旋转 90°）
     * - progress 0.5 → remaining = referenceAngle * 0.5（已旋转 45°）
     * - progress 1.0 → remaining = 0（已完成所有旋转）
     *
     * @param animProgress 动画进度 [0, 1]
     * @return 估算的剩余旋转角度（度）
     */
    fun estimateRemainingRotation(animProgress: Float): Float {
        if (animProgress >= 1f) return 0f
        if (animProgress <= 0f) return referenceAngle

        // 使用平滑曲线进行旋转分布
        // (1 - cos(progress * π)) / 2 在 0 和 1 附近变化较慢
        // 在 0.5 处变化最快
        val rotationProgress = (1f - kotlin.math.cos(kotlin.math.PI.toFloat() * animProgress)) / 2f

        return referenceAngle * (1f - rotationProgress)
    }

    /**
     * 使用 [DistanceCurve] 计算播放速率。
     *
     * 使用预计算的距离曲线获取精确的剩余距离。
     *
     * @param remainingAngle 角色需要旋转的绝对角度（度）
     * @param currentAnimTime 当前动画时间
     * @param distanceCurve 预计算的距离曲线
     * @return playRate multiplier
     */
    fun calculateWithCurve(
        remainingAngle: Float,
        currentAnimTime: Float,
        distanceCurve: DistanceCurve
    ): Float {
        if (!enabled) return 1f

        val absRemaining = kotlin.math.abs(remainingAngle)
        // Below one degree the rate stays neutral so near-zero ratios do not drop the animation to
        // the minimum rate.
        if (absRemaining < 1f) return 1f  // 已经接近目标角度

        // 获取剩余旋转角度
        val animRemainingRotation = distanceCurve.getRemainingDistance(currentAnimTime)

        if (animRemainingRotation <= 0f) return 1f

        // 比较角色需要旋转的角度 vs 动画剩余可旋转的角度
        val ratio = absRemaining / animRemainingRotation

        return ratio.coerceIn(minPlayRate, maxPlayRate)
    }

    /**
     * 通过曲线获取与旋转角度匹配的时间点。
     *
     * 给定已旋转的角度，返回动画中对应的时间点。
     *
     * @param rotatedAngle 已旋转的绝对角度（度）
     * @param distanceCurve 动画的预计算距离曲线
     * @return reverse lookup time
     */
    fun getMatchedTime(
        rotatedAngle: Float,
        distanceCurve: DistanceCurve
    ): Float {
        val absRotated = kotlin.math.abs(rotatedAngle)
        return distanceCurve.getTimeAtDistance(absRotated)
    }

    /**
     * 智能方法：自动选择最佳计算方式。
     *
     * 如果提供了距离曲线，使用精确计算。
     * 否则，退回到基于进度的估算。
     *
     * @param remainingAngle 角色需要旋转的绝对角度（度）
     * @param currentAnimTime 当前动画时间
     * @param animLength 动画总时长
     * @param distanceCurve 可选的预计算距离曲线
     * @return playRate multiplier
     */
    fun calculateSmart(
        remainingAngle: Float,
        currentAnimTime: Float,
        animLength: Float,
        distanceCurve: DistanceCurve?
    ): Float {
        if (!enabled) return 1f

        return if (distanceCurve != null) {
            // 使用精确曲线计算
            calculateWithCurve(remainingAngle, currentAnimTime, distanceCurve)
        } else {
            // 退回到基于进度的估算
            val animProgress = (currentAnimTime / animLength).coerceIn(0f, 1f)
            val estimatedRemaining = estimateRemainingRotation(animProgress)
            // The floor keeps the remaining time positive so calculate() does not bail out just
            // because the clip time reached its end.
            val animRemainingTime = (animLength - currentAnimTime).coerceAtLeast(0.001f)

            calculate(remainingAngle, estimatedRemaining, animRemainingTime)
        }
    }
}
