/*
 * Immutable notify metadata; descriptor and kind are looked up from AnimNotifyCatalog by type on
 * every access rather than stored.
 */
package cn.tallenia.spark_core.animation.anim

import java.util.UUID

/**
 * notify 契约。
 *
 * 这里只表达 notify 的结构化元数据，不持有 notify 的首次触发状态。
 */
data class TypedAnimNotifyData(
    val type: String,
    val notifyName: String,
    val guid: UUID,
    val trackIndex: Int,
    val startTime: Float,
    val duration: Float,
    val fields: Map<String, Any?> = emptyMap(),
    val customPayload: Map<String, Any?> = emptyMap(),
    val branching: Boolean = false,
) {
    val descriptor: AnimNotifyDescriptor?
        get() = AnimNotifyCatalog.descriptor(type)

    val kind: AnimNotifyKind
        get() = AnimNotifyCatalog.kindFor(type)

    /**
     * Example: a start of 1.5 with a duration of 0.25 ends at 1.75.
     */
    val endTime: Float
        get() = startTime + duration
}
