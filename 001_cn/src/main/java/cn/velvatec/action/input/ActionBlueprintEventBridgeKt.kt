/*
 * Builds action event payloads from loosely typed blueprint fields. Normalization yields at most
 * 64 trimmed string entries. The builder then reserves a slot for the authoritative IsDead flag
 * before writing it.
 */
@file:JvmName("ActionBlueprintEventBridgeKt")

package cn.velvatec.action.input

import java.util.Optional
import java.util.UUID

fun buildActionBlueprintEventPayload(
    eventName: String,
    sourceEntityUuid: UUID?,
    rawFields: Any?,
    isDead: Boolean = false,
): ActionEventPayload {
    val mutableFields = normalizeActionBlueprintEventFields(rawFields).toMutableMap()
    // With 64 fields and no IsDead, the last-inserted key is dropped, so writing IsDead keeps the
    // count at 64 instead of 65.
    if (mutableFields.size >= 64 && "IsDead" !in mutableFields) {
        mutableFields.remove(mutableFields.keys.last())
    }
    // Action context 的控制流字段属于权威运行时状态，不允许被蓝图输入覆盖。
    mutableFields["IsDead"] = isDead.toString()
    return ActionEventPayload(
        eventId = ActionRouteEventCatalog.normalize(eventName),
        sourceEntityUuid = sourceEntityUuid,
        fields = mutableFields,
    ).normalized()
}

/**
 * 蓝图事件字段是命令式脚本到动作运行时的受控输入，这里统一执行容量与字符串化边界。
 */
fun normalizeActionBlueprintEventFields(rawFields: Any?): Map<String, String> {
    // An Optional is unwrapped, and any non-Map value yields an empty map.
    val source = when (rawFields) {
        is Optional<*> -> rawFields.orElse(null)
        else -> rawFields
    } as? Map<*, *> ?: return emptyMap()
    val fields = linkedMapOf<String, String>()
    source.entries.forEach { entry ->
        if (fields.size >= 64) return@forEach
        // Keys are cut to 128 characters and values to 2048. Null values and empty keys are
        // skipped. Keys that collide after trimming keep the later value.
        val key = entry.key?.toString()?.trim()?.take(128).orEmpty()
        val value = entry.value ?: return@forEach
        if (key.isNotEmpty()) fields[key] = value.toString().trim().take(2048)
    }
    return fields
}
