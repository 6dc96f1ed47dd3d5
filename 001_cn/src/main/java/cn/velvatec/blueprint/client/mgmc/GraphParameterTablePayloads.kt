/*
 * Converts a graph parameter table between JSON and editable rows for a screen. rowsFrom accepts a
 * bare array, a {params: [...]} object, or null, and turns each recognizable entry into a Row of
 * name, normalized type and display text. build goes the other way, producing an array of {name,
 * type, value} objects. It skips blank names and stops at the first value that fails to parse for
 * its type. Unknown types fall back to string, and user-facing text comes from translation keys
 * under one screen prefix.
 */
package cn.velvatec.blueprint.client.mgmc

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonPrimitive
import net.minecraft.network.chat.Component

object GraphParameterTablePayloads {
    /**
     * Order matters: nextType steps through this list and wraps, so string goes back to float.
     */
    private val TYPES = listOf("float", "int", "bool", "string")

    @JvmStatic
    fun summary(element: JsonElement?): String? {
        // A null payload counts as an empty array and gives "0 params"; an unrecognized shape
        // returns null.
        val parameters = paramsArray(element) ?: return null
        return "${parameters.size()} params"
    }

    @JvmStatic
    fun displayValueText(value: JsonElement?): String {
        if (value == null || value.isJsonNull) {
            return ""
        }
        // The boolean check must come before the general primitive case, or the raw true/false
        // text would be shown instead of the localized labels.
        if (value is JsonPrimitive && value.isBoolean) {
            return if (value.asBoolean) graphParameterText("boolean.yes") else graphParameterText("boolean.no")
        }
        if (value is JsonPrimitive) {
            // Two string tokens also map to the localized yes/no labels; parseBoolean accepts the
            // same two tokens.
            return when (value.asString.trim()) {
                "真" -> graphParameterText("boolean.yes")
                "假" -> graphParameterText("boolean.no")
                else -> value.asString
            }
        }
        return value.toString()
    }

    fun rowsFrom(element: JsonElement?): MutableList<Row> {
        // An unrecognized shape yields an empty mutable list rather than null.
        val parameters = paramsArray(element) ?: return ArrayList()
        return parameters.mapNotNull(::rowFromEntry).toMutableList()
    }

    fun build(rows: List<Row>): BuildResult {
        val parameters = JsonArray()
        rows.forEachIndexed { index, row ->
            val name = row.name.trim()
            if (name.isBlank()) {
                // Rows with blank names are dropped silently, not reported as errors.
                return@forEachIndexed
            }
            val type = normalizeType(row.type)
            val value = parseValue(type, row.value.trim())
                ?: return BuildResult(null, graphParameterText("invalid_value", index + 1, name, typeLabel(type)))
            parameters.add(JsonObject().apply {
                addProperty("name", name)
                addProperty("type", type)
                add("value", value)
            })
        }
        return BuildResult(parameters, null)
    }

    fun nextType(type: String): String {
        val normalized = normalizeType(type)
        val index = TYPES.indexOf(normalized).takeIf { it >= 0 } ?: 0
        return TYPES[(index + 1) % TYPES.size]
    }

    fun normalizeType(type: String?): String {
        // Case and surrounding spaces are ignored, so " Float " becomes float, and null or any
        // other value becomes string.
        return when (type?.trim()?.lowercase()) {
            "integer" -> "int"
            "boolean" -> "bool"
            in TYPES -> type!!.trim().lowercase()
            else -> "string"
        }
    }

    // Accepts objects with name/value fields, single-entry {name: value} objects, or [name, value] arrays.
    private fun rowFromEntry(entry: JsonElement): Row? {
        if (entry is JsonObject) {
            // Tries parameter_name, then name, then key, skipping blank values, and falls back to
            // the key of a single-key object.
            val name = firstString(entry, "parameter_name", "name", "key") ?: singleEntryName(entry)
            val value = if (entry.has("value")) entry["value"] else singleEntryValue(entry)
            if (name.isNullOrBlank() || value == null) {
                return null
            }
            // A type field that is missing or not a primitive is ignored and the type is inferred
            // from the value.
            val type = if (entry["type"] is JsonPrimitive) entry["type"].asString else inferType(value)
            return Row(name, normalizeType(type), valueText(value))
        }
        if (entry is JsonArray && entry.size() >= 2) {
            val name = (entry[0] as? JsonPrimitive)?.asString?.trim().orEmpty()
            if (name.isBlank()) {
                return null
            }
            val value = entry[1]
            // Array entries carry no type, so it is inferred, and elements after the second are
            // ignored.
            return Row(name, inferType(value), valueText(value))
        }
        return null
    }

    private fun paramsArray(element: JsonElement?): JsonArray? {
        if (element == null || element.isJsonNull) {
            return JsonArray()
        }
        if (element is JsonArray) {
            return element
        }
        if (element is JsonObject && element["params"] is JsonArray) {
            return element["params"].asJsonArray
        }
        return null
    }

    private fun parseValue(type: String, raw: String): JsonElement? {
        return when (type) {
            "int" -> raw.toIntOrNull()?.let(::JsonPrimitive)
            "float" -> raw.toDoubleOrNull()?.let(::JsonPrimitive)
            "bool" -> parseBoolean(raw)?.let(::JsonPrimitive)
            else -> JsonPrimitive(raw)
        }
    }

    private fun parseBoolean(raw: String): Boolean? {
        return when (raw.trim().lowercase()) {
            "1", "true", "yes", "y", "on", "是", "真" -> true
            "0", "false", "no", "n", "off", "否", "假" -> false
            else -> null
        }
    }

    private fun inferType(value: JsonElement?): String {
        if (value == null || value.isJsonNull || value !is JsonPrimitive) {
            return "string"
        }
        return when {
            value.isBoolean -> "bool"
            // Any JSON number infers as float, so an entry without a type and value 3 becomes a
            // float row.
            value.isNumber -> "float"
            else -> "string"
        }
    }

    private fun valueText(value: JsonElement?): String = displayValueText(value)

    private fun firstString(objectValue: JsonObject, vararg keys: String): String? {
        for (key in keys) {
            (objectValue[key] as? JsonPrimitive)?.asString?.trim()?.takeIf(String::isNotBlank)?.let { return it }
        }
        return null
    }

    private fun singleEntryName(objectValue: JsonObject): String? {
        // Only objects with exactly one key qualify, so a multi-key object with no name field is
        // dropped.
        if (objectValue.size() != 1) {
            return null
        }
        return objectValue.entrySet().firstOrNull()?.key
    }

    private fun singleEntryValue(objectValue: JsonObject): JsonElement? {
        if (objectValue.size() != 1) {
            return null
        }
        return objectValue.entrySet().firstOrNull()?.value
    }

    private fun typeLabel(type: String): String {
        return when (type) {
            "float" -> graphParameterText("type.float")
            "int" -> graphParameterText("type.int")
            "bool" -> graphParameterText("type.bool")
            else -> graphParameterText("type.string")
        }
    }

    private fun graphParameterText(key: String, vararg args: Any?): String {
        return Component.translatable("screen.dbe_npc.animation_graph.parameter_table.$key", *args).string
    }

    /**
     * Mutable fields let the editor change a row in place; value holds display text, not JSON.
     */
    data class Row(var name: String, var type: String, var value: String)

    /**
     * build sets exactly one of value and error.
     */
    data class BuildResult(val value: JsonArray?, val error: String?)
}
