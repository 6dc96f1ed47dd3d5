/*
 * Rotation interpolation method for Motion Warp: slerp, clamped slerp, or constant rate.
 */
package cn.tallenia.spark_core.animation.anim.play.root

enum class MotionWarpRotationMethod {
    SLERP,
    SLERP_CLAMPED,
    CONSTANT_RATE
}
