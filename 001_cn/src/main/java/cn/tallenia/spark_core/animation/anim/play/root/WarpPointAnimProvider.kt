/*
 * Three named options, NONE, STATIC and BONE, for a warp point provider.
 */
package cn.tallenia.spark_core.animation.anim.play.root

enum class WarpPointAnimProvider {
    NONE, STATIC, BONE
}
