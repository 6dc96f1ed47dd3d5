/*
 * Callback that MotionWarpFrameObservers invokes with each published warp frame.
 */
package cn.tallenia.spark_core.animation.anim.play.root

interface MotionWarpFrameListener {
    fun onFrame(frame: MotionWarpFrame)
}
