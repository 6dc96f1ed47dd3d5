/*
 * Rotation behaviour choice for a Motion Warp: default or facing.
 */
package cn.tallenia.spark_core.animation.anim.play.root

enum class MotionWarpRotationType {
    DEFAULT,
    FACING
}
