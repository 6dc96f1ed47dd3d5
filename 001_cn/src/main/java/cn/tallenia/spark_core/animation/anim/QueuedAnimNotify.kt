package cn.tallenia.spark_core.animation.anim

/**
 * 队列态通知数据。
 */
internal data class QueuedAnimNotify(
    val event: AnimNotifyDispatchEvent,
    val source: AnimNotifyDispatchSource,
    val requestToken: String?,
    val triggerWeight: Float?,
    val triggerWeightThreshold: Float?,
    val sampleSource: String?,
    val sequence: Long,
)
