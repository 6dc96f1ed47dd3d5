package cn.tallenia.spark_core.animation.anim.play.root

import cn.tallenia.spark_core.animation.anim.AnimInstance

/**
 * RootMotion 过程式修改器接口。
 *
 * 对提取出的原始 deltaYaw 进行过程式修改。
 */
interface RootMotionModifier {

    /** Where the modifier is in its lifecycle; only an ACTIVE modifier changes root motion. */
    val state: RootMotionModifierState

    /** Moves the lifecycle on from the animation's time this tick. */
    fun update(context: RootMotionUpdateContext)

    fun setState(newState: RootMotionModifierState)

    /**
     * 过程修改动画的根运动旋转增量。
     *
     * 返回值覆盖语义 —— 返回新值替代原始 deltaYaw。
     *
     * @param deltaYaw 朝向增量
     * @param currentAnimTime 当前动画时间
     * @param accumulatedBodyYaw 累计身体朝向
     * @param animInstance 动画实例
     * @return 修改后的朝向增量
     */
    fun processRotation(
        deltaYaw: Double,
        currentAnimTime: Float,
        accumulatedBodyYaw: Double,
        animInstance: AnimInstance
    ): Double
}
