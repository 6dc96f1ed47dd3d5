/*
 * Outcomes of AnimNotifyQueue.enqueue; only QUEUED adds the event to the drain.
 */
package cn.tallenia.spark_core.animation.anim

internal enum class AnimNotifyQueueEnqueueResult {
    QUEUED,
    DUPLICATE,
    SKIPPED,
    INACTIVE,
}
