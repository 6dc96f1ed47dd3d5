/*
 * Editing helpers for a notify node's custom payload map. Each edit builds a new LinkedHashMap so
 * the key order stays stable, or it returns the same receiver when the edit would change nothing.
 * parseCustomPayloadFieldValue turns typed text into the value that gets stored.
 */
package cn.velvatec.npc.client.gui.screen.animation_editor

internal val AnimationEditorNotifyNode.supportsAttackHitboxCustomFields: Boolean
    get() = typedNotifyType == "dbe:attack_window"

internal fun Map<String, Any?>.withAddedCustomPayloadField(afterFieldName: String? = null): Map<String, Any?> {
    // Picks the first unused name in the series "field", "field2", "field3" and so on, with no
    // "field1". For example, with "field" and "field2" present, the result is "field3".
    val fieldName = generateSequence(1) { it + 1 }
        .map { index -> if (index == 1) "field" else "field$index" }
        .first { candidate -> !containsKey(candidate) }
    val result = LinkedHashMap<String, Any?>()
    var inserted = false
    for ((existingName, existingValue) in this) {
        result[existingName] = existingValue
        if (existingName == afterFieldName) {
            result[fieldName] = ""
            inserted = true
        }
    }
    if (!inserted) {
        result[fieldName] = ""
    }
    return result
}

internal fun Map<String, Any?>.withRemovedCustomPayloadField(fieldName: String): Map<String, Any?> {
    return LinkedHashMap(this).apply { remove(fieldName) }
}

internal fun Map<String, Any?>.withRenamedCustomPayloadField(
    fieldName: String,
    newFieldName: String,
): Map<String, Any?> {
    val normalizedName = newFieldName.trim()
    // The receiver is returned unchanged when the trimmed name is blank, the source key is
    // missing, the new name belongs to another key, or the name is the same.
    if (normalizedName.isEmpty() || !containsKey(fieldName)) return this
    if (normalizedName != fieldName && containsKey(normalizedName)) return this
    if (normalizedName == fieldName) return this
    val result = LinkedHashMap<String, Any?>()
    // The map is rebuilt instead of removing and re-adding the key, so the renamed key keeps its
    // position.
    for ((existingName, existingValue) in this) {
        result[if (existingName == fieldName) normalizedName else existingName] = existingValue
    }
    return result
}

internal fun Map<String, Any?>.withUpdatedCustomPayloadField(
    fieldName: String,
    value: Any?,
): Map<String, Any?> {
    // Only an existing key can be updated, and an equal value returns the original map.
    if (!containsKey(fieldName) || this[fieldName] == value) return this
    return LinkedHashMap(this).apply { put(fieldName, value) }
}

/**
 * Returns null, a Boolean, a Long, a Double, or the original untrimmed text. An integer too large
 * for Long, such as "99999999999999999999", stays a string. The decimal pattern needs a dot, so
 * "1e5" stays text while ".5" and "1." become Doubles.
 */
internal fun parseCustomPayloadFieldValue(rawValue: String): Any? {
    val trimmed = rawValue.trim()
    return when {
        trimmed.equals("null", ignoreCase = true) -> null
        trimmed.equals("true", ignoreCase = true) -> true
        trimmed.equals("false", ignoreCase = true) -> false
        trimmed.matches(Regex("[-+]?\\d+")) -> trimmed.toLongOrNull() ?: rawValue
        trimmed.matches(Regex("[-+]?(?:\\d+\\.\\d*|\\d*\\.\\d+)(?:[eE][-+]?\\d+)?")) ->
            trimmed.toDoubleOrNull() ?: rawValue
        else -> rawValue
    }
}
