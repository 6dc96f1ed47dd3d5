package cn.tallenia.spark_core.animation.anim

/**
 * 服务端通知发射记录。
 */
internal data class ServerAnimNotifyEmission(
    val event: AnimNotifyDispatchEvent,
    val context: AnimNotifyDispatchContext,
)
