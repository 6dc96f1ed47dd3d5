/*
 * Route mode for a Motion Warp: direct, or avoiding obstacles.
 */
package cn.tallenia.spark_core.animation.anim.play.root

enum class MotionWarpPathMode {
    DIRECT,
    AVOID_OBSTACLES
}
