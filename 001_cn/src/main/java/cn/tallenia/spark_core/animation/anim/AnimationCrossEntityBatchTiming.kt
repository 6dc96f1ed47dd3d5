/*
 * Holds per-stage nanosecond timings for one batch of entities, tagged with source, side and batch
 * size.
 */
package cn.tallenia.spark_core.animation.anim

data class AnimationCrossEntityBatchTiming(
    val source: String,
    val side: String,
    val batchSize: Int,
    val captureNanos: Long,
    val updateBarrierNanos: Long,
    val finishUpdateNanos: Long,
    val evaluateBarrierNanos: Long,
    val commitNanos: Long
)
