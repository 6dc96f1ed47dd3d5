/*
 * Converts typed animation notify records to and from script text. encode writes a single-line
 * JSON metadata header behind a fixed prefix, followed by a runtime call statement. decodeAll
 * reads back only that header. Both directions clamp track, start and duration the same way, and
 * both normalize fields through the type's catalog descriptor when one exists. The editor helpers
 * turn field and payload maps into JSON text and back, returning null when parsing or
 * normalization throws.
 */
package cn.tallenia.spark_core.animation.anim

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.util.Locale
import java.util.UUID

object TypedAnimNotifyScriptCodec {

    const val TYPED_NOTIFY_PREFIX = "// typed_notify:"
    private const val VERSION = 2

    /**
     * Returns an empty list when the script has no valid typed header, otherwise a list holding
     * exactly one decoded record.
     */
    fun decodeAll(script: String, fallbackKey: String): List<TypedAnimNotifyData> {
        val typed = decodeTypedMetadata(script)
        return typed?.let(::listOf).orEmpty()
    }

    fun encode(data: TypedAnimNotifyData): String {
        val descriptor = data.descriptor
        // Normalizing first keeps the header and the runtime call in agreement; for example, a
        // startTime of -0.5 becomes 0 and a duration of 0.01 is raised to the 0.033333335 floor.
        val normalized = data.copy(
            trackIndex = data.trackIndex.coerceAtLeast(0),
            startTime = data.startTime.coerceAtLeast(0f),
            duration = data.duration.coerceAtLeast(0.033333335f),
            fields = descriptor?.normalizeFields(data.fields) ?: LinkedHashMap(data.fields),
            customPayload = LinkedHashMap(data.customPayload)
        )

        val meta = JsonObject().apply {
            addProperty("version", VERSION)
            addProperty("type", normalized.type)
            addProperty("notifyName", normalized.notifyName)
            addProperty("guid", normalized.guid.toString())
            addProperty("track", normalized.trackIndex)
            addProperty("start", normalized.startTime)
            addProperty("duration", normalized.duration)
            addProperty("branching", normalized.branching)
            add("fields", AnimNotifyPayloadJson.toJsonObject(normalized.fields))
            add("customPayload", AnimNotifyPayloadJson.toJsonObject(normalized.customPayload))
        }

        return buildString {
            // The metadata must sit on the first line because decodeTypedMetadata inspects nothing
            // else, and Gson's compact JsonObject text contains no line breaks.
            append(TYPED_NOTIFY_PREFIX).append(' ').appendLine(meta)
            append(emitRuntimeScript(normalized))
        }
    }

    fun fieldsToEditorText(type: String, fields: Map<String, Any?>): String {
        val descriptor = AnimNotifyCatalog.descriptor(type)
        val normalized = descriptor?.normalizeFields(fields) ?: LinkedHashMap(fields)
        return AnimNotifyPayloadJson.toJsonString(normalized)
    }

    fun parseEditorFields(type: String, value: String): LinkedHashMap<String, Any?>? =
        runCatching {
            val parsed = AnimNotifyPayloadJson.parseObject(value)
            val descriptor = AnimNotifyCatalog.descriptor(type)
            descriptor?.normalizeFields(parsed) ?: parsed
        }.getOrNull()

    fun payloadToEditorText(payload: Map<String, Any?>): String = AnimNotifyPayloadJson.toJsonString(payload)

    fun parseEditorPayload(value: String): LinkedHashMap<String, Any?>? =
        runCatching { AnimNotifyPayloadJson.parseObject(value) }.getOrNull()

    private fun decodeTypedMetadata(script: String): TypedAnimNotifyData? {
        // Only the first line counts, so a prefix placed on any later line is not recognised and
        // decoding yields null.
        val firstLine = script.lineSequence().firstOrNull()?.trim() ?: return null
        if (!firstLine.startsWith(TYPED_NOTIFY_PREFIX)) {
            return null
        }

        val raw = firstLine.removePrefix(TYPED_NOTIFY_PREFIX).trim()
        val root = runCatching { JsonParser.parseString(raw).asJsonObject }.getOrNull() ?: return null
        // A missing version reads as 0 and never matches, so untagged headers are rejected.
        if ((root.int("version") ?: 0) != VERSION) {
            return null
        }

        val type = root.string("type").orEmpty()
        if (type.isBlank()) {
            return null
        }

        val notifyName = root.string("notifyName").orEmpty()
        if (notifyName.isBlank()) {
            return null
        }

        val rawGuid = root.string("guid") ?: return null
        val guid = runCatching {
            UUID.fromString(rawGuid)
        }.getOrNull() ?: return null

        val fields = root.objectMap("fields")
        val customPayload = root.objectMap("customPayload")

        val descriptor = AnimNotifyCatalog.descriptor(type)
        // A missing start rejects the whole record, while a missing track falls back to 0,
        // duration to the floor and branching to false.
        return TypedAnimNotifyData(
            type = type,
            notifyName = notifyName,
            guid = guid,
            trackIndex = root.int("track")?.coerceAtLeast(0) ?: 0,
            startTime = root.float("start")?.coerceAtLeast(0f) ?: return null,
            duration = (root.float("duration") ?: 0.033333335f).coerceAtLeast(0.033333335f),
            fields = descriptor?.normalizeFields(fields) ?: LinkedHashMap(fields),
            customPayload = customPayload,
            branching = root.boolean("branching") ?: false
        )
    }

    private fun emitRuntimeScript(data: TypedAnimNotifyData): String {
        val fieldsJson = AnimNotifyPayloadJson.toJsonString(data.fields)
        val payloadJson = AnimNotifyPayloadJson.toJsonString(data.customPayload)

        return buildString {
            append("anim.add_typed_notify(")
            append(data.type.quote()).append(",")
            append(data.notifyName.quote()).append(",")
            append(formatNumber(data.startTime.toDouble())).append(",")
            append(formatNumber(data.duration.toDouble())).append(",")
            append(fieldsJson.quote()).append(",")
            append(payloadJson.quote()).append(",")
            append(data.guid.toString().quote()).append(",")
            append(data.trackIndex.coerceAtLeast(0)).append(",")
            append(data.branching)
            append(");")
        }
    }

    /**
     * A JSON null is treated the same as an absent key by this and the sibling accessors.
     */
    private fun JsonObject.string(name: String): String? = get(name)?.takeUnless { it.isJsonNull }?.asString

    private fun JsonObject.float(name: String): Float? = get(name)?.takeUnless { it.isJsonNull }?.asFloat

    private fun JsonObject.int(name: String): Int? = get(name)?.takeUnless { it.isJsonNull }?.asInt

    private fun JsonObject.boolean(name: String): Boolean? = get(name)?.takeUnless { it.isJsonNull }?.asBoolean

    /**
     * A missing key or a non-object value yields an empty map instead of failing.
     */
    private fun JsonObject.objectMap(name: String): LinkedHashMap<String, Any?> =
        get(name)
            ?.takeIf { it.isJsonObject }
            ?.asJsonObject
            ?.let(AnimNotifyPayloadJson::jsonObjectToMap)
            ?: linkedMapOf()

    /**
     * Backslashes are escaped before quotes so the escapes added for quotes are not doubled; for
     * example, it's becomes 'it\'s'.
     */
    private fun String.quote(): String = "'" + replace("\\", "\\\\").replace("'", "\\'") + "'"

    /**
     * Formats with six decimals under Locale.ROOT so the separator is always a dot, then strips
     * trailing zeros and the dot: 1.5 gives "1.500000" and then "1.5", 2.0 gives "2", and NaN or
     * infinity gives "0".
     */
    private fun formatNumber(value: Double): String =
        if (value.isFinite()) {
            String.format(Locale.ROOT, "%.6f", value)
                .trimEnd('0')
                .trimEnd('.')
                .ifBlank { "0" }
        } else {
            "0"
        }
}
