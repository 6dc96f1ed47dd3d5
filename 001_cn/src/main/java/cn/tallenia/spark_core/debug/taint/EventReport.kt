package cn.tallenia.spark_core.debug.taint

import kotlinx.serialization.Serializable

/**
 * 单个事件的序列化结构
 */
@Serializable
data class EventReport(
    val index: Int,
    val thread: String,
    val caller: String,
    val method: String,
    val oldValue: String?,
    val newValue: String?,
    val delta: String?,
    val isOverwritten: Boolean,
    val overwrittenBy: String?
)
