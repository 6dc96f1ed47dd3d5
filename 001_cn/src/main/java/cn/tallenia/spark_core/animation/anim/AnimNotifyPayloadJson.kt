/*
 * Converts notify payloads between JSON text, Gson trees and plain Kotlin maps and lists, keeping
 * key order through LinkedHashMap. parseObject feeds jsonObjectToMap, which recurses through
 * jsonToAny to build nested maps and lists. toJsonObject and anyToJson go the other way, and
 * toJsonString serializes that result. Numbers do not round-trip as integers, so a 3 written out
 * reads back as 3.0.
 */
package cn.tallenia.spark_core.animation.anim

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.JsonPrimitive

object AnimNotifyPayloadJson {
    @JvmStatic
    fun parseObject(raw: String?): LinkedHashMap<String, Any?> {
        val text = raw?.trim().orEmpty()
        if (text.isBlank()) return linkedMapOf()
        // runCatching swallows malformed JSON, so broken text and a non-object root such as
        // "[1,2]" both give an empty map rather than an exception.
        val root = runCatching { JsonParser.parseString(text) }.getOrNull()
        return if (root?.isJsonObject == true) jsonObjectToMap(root.asJsonObject) else linkedMapOf()
    }

    fun toJsonObject(values: Map<String, Any?>): JsonObject {
        val json = JsonObject()
        values.forEach { (key, value) ->
            if (key.isNotBlank()) {
                json.add(key, anyToJson(value))
            }
        }
        return json
    }

    fun toJsonString(values: Map<String, Any?>): String = toJsonObject(values).toString()

    fun jsonObjectToMap(root: JsonObject): LinkedHashMap<String, Any?> {
        val values = linkedMapOf<String, Any?>()
        root.entrySet().forEach { (key, value) ->
            values[key] = jsonToAny(value)
        }
        return values
    }

    fun jsonToAny(element: JsonElement): Any? {
        return when {
            element.isJsonNull -> null
            element.isJsonPrimitive -> {
                val primitive = element.asJsonPrimitive
                when {
                    primitive.isBoolean -> primitive.asBoolean
                    // Every JSON number becomes a Double, so "5" reads back as 5.0 and large longs
                    // can lose precision.
                    primitive.isNumber -> primitive.asDouble
                    else -> primitive.asString
                }
            }

            element.isJsonArray -> element.asJsonArray.map { jsonToAny(it) }
            element.isJsonObject -> jsonObjectToMap(element.asJsonObject)
            else -> null
        }
    }

    /**
     * Maps become objects with toString keys and skip null keys. Iterables and object arrays
     * become JSON arrays. Anything else, including primitive arrays such as IntArray, becomes its
     * toString text.
     */
    fun anyToJson(value: Any?): JsonElement {
        return when (value) {
            null -> JsonNull.INSTANCE
            is Boolean -> JsonPrimitive(value)
            is Number -> JsonPrimitive(value)
            is String -> JsonPrimitive(value)
            is Map<*, *> -> {
                val object_ = JsonObject()
                value.forEach { (key, child) ->
                    if (key != null) object_.add(key.toString(), anyToJson(child))
                }
                object_
            }

            is Iterable<*> -> {
                val array = JsonArray()
                value.forEach { array.add(anyToJson(it)) }
                array
            }

            is Array<*> -> {
                val array = JsonArray()
                value.forEach { array.add(anyToJson(it)) }
                array
            }

            else -> JsonPrimitive(value.toString())
        }
    }
}
