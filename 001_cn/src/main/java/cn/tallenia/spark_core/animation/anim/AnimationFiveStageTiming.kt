/*
 * Per-stage durations in nanoseconds for capture, update, finish-update, evaluate and commit.
 */
package cn.tallenia.spark_core.animation.anim

data class AnimationFiveStageTiming(
    val captureNanos: Long,
    val updateNanos: Long,
    val finishUpdateNanos: Long,
    val evaluateNanos: Long,
    val commitNanos: Long
)
