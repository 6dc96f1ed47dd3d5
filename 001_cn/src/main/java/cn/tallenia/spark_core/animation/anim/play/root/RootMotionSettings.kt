/*
 * Holds per-source root motion options. Its one mutable flag defaults to false.
 */
package cn.tallenia.spark_core.animation.anim.play.root

data class RootMotionSettings(
    var ignoreZAccumulate: Boolean = false
) {
}
