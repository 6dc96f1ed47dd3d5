/*
 * Easing shape choices for a Motion Warp: linear or eased variants.
 */
package cn.tallenia.spark_core.animation.anim.play.root

enum class MotionWarpEasing {
    LINEAR,
    EASE_IN,
    EASE_OUT,
    EASE_IN_OUT
}
