package cn.tallenia.spark_core.animation.anim.play.root

import cn.tallenia.spark_core.animation.anim.AnimInstance
import net.minecraft.world.phys.Vec3

/**
 * 完整根运动修改器——可访问动画实例的完整上下文
 *
 * 相比 [RootMotionModifier]，额外提供当前动画时间、身体朝向与动画实例。
 */
interface FullRootMotionModifier : RootMotionModifier {

    /**
     * 完整上下文访问
     *
     * @param deltaPos 当前帧的位移增量
     * @param deltaYaw 当前帧的 yaw 偏移增量
     * @param currentAnimTime 当前动画播放时间
     * @param accumulatedBodyYaw 累计的身体朝向
     * @param animInstance 完整动画实例
     * @return Pair(新 deltaPos, 新 deltaYaw)
     */
    fun processRootMotion(
        deltaPos: Vec3,
        deltaYaw: Double,
        currentAnimTime: Float,
        accumulatedBodyYaw: Double,
        animInstance: AnimInstance
    ): Pair<Vec3, Double>
}
