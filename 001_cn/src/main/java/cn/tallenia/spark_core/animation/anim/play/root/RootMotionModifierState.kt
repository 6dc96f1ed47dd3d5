/*
 * The four lifecycle states that a root-motion modifier moves through.
 */
package cn.tallenia.spark_core.animation.anim.play.root

/**
 * RootMotionModifier 生命周期状态。
 */
enum class RootMotionModifierState {
    WAITING,
    ACTIVE,
    MARKED_FOR_REMOVAL,
    DISABLED;
}
