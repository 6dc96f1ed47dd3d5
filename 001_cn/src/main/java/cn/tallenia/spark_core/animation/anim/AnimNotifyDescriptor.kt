/*
 * Describes one animation notify type and turns raw field maps into a normalized, schema-ordered
 * map. Each field's value is found by its own name or a legacy alias, falls back to its default,
 * and is then converted to the field's declared type. Fields that are not visible are dropped
 * afterwards unless preserveHiddenFields is set.
 */
package cn.tallenia.spark_core.animation.anim

import cn.velvatec.authoring.AuthoringFieldSchema
import cn.velvatec.authoring.AuthoringFieldType

data class AnimNotifyDescriptor(
    val type: String,
    val kind: AnimNotifyKind,
    val fields: List<AuthoringFieldSchema>,
    val displayName: String = type,
    val category: String = "Gameplay",
    val description: String = "",
    val iconKey: String = "",
    val editable: Boolean = true,
    val legacy: Boolean = false,
    val legacyFieldAliases: Map<String, List<String>> = emptyMap(),
    val preserveHiddenFields: Boolean = false,
) {
    /**
     * With an empty input, every field takes its defaultValue before conversion.
     */
    fun defaultFields(): LinkedHashMap<String, Any?> = normalizeFields(emptyMap())

    fun normalizeFields(raw: Map<String, Any?>): LinkedHashMap<String, Any?> {
        val normalized = linkedMapOf<String, Any?>()
        fields.forEach { field ->
            val value = when {
                // containsKey means a key that is present but null still wins over the aliases;
                // the null then falls through to the default.
                raw.containsKey(field.name) -> raw[field.name]
                // Fall back to the first legacy alias present in the raw map
                else -> legacyFieldAliases[field.name]
                    ?.firstOrNull { alias -> raw.containsKey(alias) }
                    ?.let { alias -> raw[alias] }
            } ?: field.defaultValue
            normalized[field.name] = coerceFieldValue(value, field)
        }
        // Visibility is checked against the full normalized map, so hidden fields can still affect
        // whether other fields are shown.
        val retainedFields = if (preserveHiddenFields) {
            fields
        } else {
            fields.filter { field -> field.isVisible(normalized) }
        }
        // Builds a fresh map so the output follows the schema order.
        return linkedMapOf<String, Any?>().apply {
            retainedFields.forEach { field -> put(field.name, normalized[field.name]) }
        }
    }

    private fun coerceFieldValue(value: Any?, field: AuthoringFieldSchema): Any? {
        return when (field.type) {
            AuthoringFieldType.STRING,
            AuthoringFieldType.GAMEPLAY_TAG,
            AuthoringFieldType.BONE,
            AuthoringFieldType.SOCKET -> value?.toString() ?: field.defaultValue

            AuthoringFieldType.FLOAT -> (value as? Number)?.toDouble()
                ?: value?.toString()?.toDoubleOrNull()
                ?: field.defaultValue

            AuthoringFieldType.INT -> (value as? Number)?.toInt()
                ?: value?.toString()?.toIntOrNull()
                ?: field.defaultValue

            // toBooleanStrictOrNull accepts only "true" and "false", so "TRUE" or "1" gets the
            // default.
            AuthoringFieldType.BOOLEAN -> (value as? Boolean)
                ?: value?.toString()?.toBooleanStrictOrNull()
                ?: field.defaultValue

            AuthoringFieldType.ENUM -> {
                val text = value?.toString()
                // An empty options list accepts any text. Matching ignores case, but the input's
                // own casing is kept.
                if (text != null && (field.options.isEmpty() || field.options.any { it.equals(text, ignoreCase = true) })) {
                    text
                } else {
                    field.defaultValue
                }
            }

            // The zero vector is used when both the value and the default fail to parse.
            AuthoringFieldType.VEC3 -> coerceVec3(value) ?: coerceVec3(field.defaultValue) ?: listOf(0.0, 0.0, 0.0)
        }
    }

    /**
     * Unparseable parts are dropped, and only exactly three numbers succeed. For example, "1, 2;3"
     * gives [1.0, 2.0, 3.0], but "1,x,2" gives null.
     */
    private fun coerceVec3(value: Any?): List<Double>? {
        val values = when (value) {
            is Iterable<*> -> value.mapNotNull(::vecComponentOrNull)
            is Array<*> -> value.mapNotNull(::vecComponentOrNull)
            is Map<*, *> -> listOf(value["x"], value["y"], value["z"]).mapNotNull(::vecComponentOrNull)
            else -> value?.toString()?.split(',', ' ', ';')
                ?.filter { it.isNotBlank() }
                ?.mapNotNull { it.toDoubleOrNull() }
                ?: emptyList()
        }
        return values.takeIf { it.size == 3 }
    }

    private fun vecComponentOrNull(value: Any?): Double? = when (value) {
        is Number -> value.toDouble()
        is String -> value.trim().toDoubleOrNull()
        else -> null
    }

}
