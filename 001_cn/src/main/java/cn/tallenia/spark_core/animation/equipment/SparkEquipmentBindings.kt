/*
 * Reads equipment JSON leniently and writes small JSON values. A missing or wrongly typed field
 * gives an empty list, null, or caller-supplied defaults instead of failing. The write helpers
 * produce three-float arrays and string primitives.
 */
package cn.tallenia.spark_core.animation.equipment

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonPrimitive

internal fun JsonObject.attachments(name: String): List<SparkEquipmentAttachment> {
    val element = get(name) ?: return emptyList()
    return if (element.isJsonArray) {
        // A field may hold one attachment or an array of them, and any entry for which fromJson
        // returns null is dropped.
        element.asJsonArray.mapNotNull(SparkEquipmentAttachment::fromJson)
    } else {
        listOfNotNull(SparkEquipmentAttachment.fromJson(element))
    }
}

internal fun JsonObject.string(name: String): String? {
    val element = get(name) ?: return null
    // Numbers and booleans give null rather than being turned into text.
    return if (element.isJsonPrimitive && element.asJsonPrimitive.isString) element.asString else null
}

internal fun JsonObject.vector(name: String, x: Float, y: Float, z: Float): FloatArray {
    // A missing or non-array field falls back to the whole default vector. A short array keeps
    // per-slot defaults, so [2] with defaults 0,0,0 gives [2,0,0].
    val array = get(name)?.takeIf { it.isJsonArray }?.asJsonArray ?: return floatArrayOf(x, y, z)
    return floatArrayOf(array.floatAt(0, x), array.floatAt(1, y), array.floatAt(2, z))
}

private fun JsonArray.floatAt(index: Int, fallback: Float): Float {
    if (index !in 0 until size()) return fallback
    // Elements that cannot be read as a float, such as objects, nulls or non-numeric strings,
    // throw here and take the fallback.
    return runCatching { this[index].asFloat }.getOrDefault(fallback)
}

internal fun floatArray(x: Float, y: Float, z: Float): JsonArray = JsonArray().apply {
    add(x)
    add(y)
    add(z)
}

internal fun jsonString(value: String): JsonElement = JsonPrimitive(value)
