/*
 * Turns a JSON object or a loosely typed map into a read-only map that keeps insertion order.
 * Nested objects, maps, arrays and iterables are copied recursively into unmodifiable structures.
 * Null or non-object input gives an empty map.
 */
package cn.tallenia.spark_core.gas

import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonObject

import java.util.Collections

object HitboxCustomFields {
    @JvmStatic
    fun fromJson(element: JsonElement?): Map<String, Any?> {
        if (element == null || element is JsonNull || !element.isJsonObject) return emptyMap()
        return snapshotObject(element.asJsonObject)
    }

    @JvmStatic
    fun fromMap(values: Map<*, *>?): Map<String, Any?> {
        if (values.isNullOrEmpty()) return emptyMap()
        val result = LinkedHashMap<String, Any?>(values.size)
        // Null keys are dropped and all other keys are turned into strings, so the keys 1 and "1"
        // become the same entry and the later value wins.
        values.forEach { (key, value) ->
            if (key != null) result[key.toString()] = snapshotValue(value)
        }
        return Collections.unmodifiableMap(result)
    }

    @JvmStatic
    fun fromPayload(payload: Map<*, *>?): Map<String, Any?> {
        if (payload.isNullOrEmpty()) return emptyMap()
        // The custom_fields entry is used first. customPayload is read only when custom_fields is
        // missing or is not a map.
        val fields = payload["custom_fields"] as? Map<*, *>
            ?: payload["customPayload"] as? Map<*, *>
        return fromMap(fields)
    }

    private fun snapshotObject(value: JsonObject): Map<String, Any?> {
        val result = LinkedHashMap<String, Any?>(value.size())
        value.entrySet().forEach { (key, item) ->
            result[key] = jsonValue(item)
        }
        return Collections.unmodifiableMap(result)
    }

    private fun jsonValue(value: JsonElement): Any? {
        return when {
            value.isJsonNull -> null
            value.isJsonObject -> snapshotObject(value.asJsonObject)
            value.isJsonArray -> Collections.unmodifiableList(value.asJsonArray.map(::jsonValue))
            value.asJsonPrimitive.isBoolean -> value.asBoolean
            // Numbers stay as the Number that Gson returns and are not converted to Int or Double.
            value.asJsonPrimitive.isNumber -> value.asNumber
            else -> value.asString
        }
    }

    private fun snapshotValue(value: Any?): Any? {
        // A value that is not a map, an iterable or an object array, including a primitive array,
        // is kept as the same reference.
        return when (value) {
            is Map<*, *> -> fromMap(value)
            is Iterable<*> -> Collections.unmodifiableList(value.map { snapshotValue(it) })
            is Array<*> -> Collections.unmodifiableList(value.map { snapshotValue(it) })
            else -> value
        }
    }
}
