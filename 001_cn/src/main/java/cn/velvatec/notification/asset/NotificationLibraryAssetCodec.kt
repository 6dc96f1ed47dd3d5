/*
 * Converts a NotificationLibraryAsset to and from pretty-printed JSON with snake_case keys.
 * Encoding builds a JsonObject field by field. Decoding parses the text, requires an object root
 * and reads each field through typed helpers that throw on a missing or mistyped value. Everything
 * runs inside runCatching, so any failure, malformed JSON included, comes back as a failed Result.
 * Decoding does not check values such as the schema version or duration; those checks sit in
 * NotificationLibraryAssetValidator.
 */
package cn.velvatec.notification.asset

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser

object NotificationLibraryAssetCodec {
    private val gson = GsonBuilder()
        .setPrettyPrinting()
        .create()

    fun encode(asset: NotificationLibraryAsset): String {
        return gson.toJson(
            JsonObject().apply {
                addProperty("schema_version", asset.schemaVersion)
                addProperty("display_name", asset.displayName)
                addProperty("kind", asset.kind.serializedName)
                addProperty("type_id", asset.typeId)
                addProperty("default_duration", asset.defaultDuration)
                // The deep copy keeps the written tree separate from the asset's mutable
                // JsonObject.
                add("parameters", asset.parameters.deepCopy())
            }
        )
    }

    fun decode(raw: String): Result<NotificationLibraryAsset> {
        return runCatching {
            val root = JsonParser.parseString(raw)
            require(root.isJsonObject) { "通知文件根结构无效。" }
            val json = root.asJsonObject
            NotificationLibraryAsset(
                schemaVersion = json.requiredInt("schema_version"),
                displayName = json.requiredString("display_name"),
                kind = NotificationLibraryKind.fromSerializedName(json.requiredString("kind")),
                typeId = json.requiredString("type_id"),
                defaultDuration = json.requiredDouble("default_duration"),
                parameters = json.get("parameters")?.let { parameters ->
                    require(parameters.isJsonObject) { "通知默认参数无效。" }
                    // An absent key yields an empty object, but a present non-object value fails
                    // decoding, even JSON null, because Gson stores it as JsonNull rather than
                    // Kotlin null.
                    parameters.asJsonObject.deepCopy()
                } ?: JsonObject()
            )
        }
    }

    /**
     * The value must be a JSON string; numbers and booleans are rejected, not coerced to text.
     */
    private fun JsonObject.requiredString(name: String): String {
        val value = get(name)
        require(value != null && value.isJsonPrimitive && value.asJsonPrimitive.isString) {
            "通知文件缺少文本字段：$name"
        }
        return value.asString
    }

    private fun JsonObject.requiredInt(name: String): Int {
        val value = get(name)
        require(value != null && value.isJsonPrimitive && value.asJsonPrimitive.isNumber) {
            "通知文件缺少数字字段：$name"
        }
        // asInt truncates fractions, so a stored 1.9 decodes as schema version 1.
        return value.asInt
    }

    private fun JsonObject.requiredDouble(name: String): Double {
        val value = get(name)
        require(value != null && value.isJsonPrimitive && value.asJsonPrimitive.isNumber) {
            "通知文件缺少数字字段：$name"
        }
        return value.asDouble
    }
}
