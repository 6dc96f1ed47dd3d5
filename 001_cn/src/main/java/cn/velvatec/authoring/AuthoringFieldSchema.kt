package cn.velvatec.authoring

/**
 * One authored field: its name, type and default, the choices of an ENUM field, and the rule that
 * shows it only while other fields hold one of the listed values.
 */
data class AuthoringFieldSchema(
    val name: String,
    val type: AuthoringFieldType,
    val defaultValue: Any?,
    val options: List<String> = emptyList(),
    val visibleWhen: Map<String, Set<String>> = emptyMap(),
    val editorPlacement: AuthoringFieldEditorPlacement = AuthoringFieldEditorPlacement.STANDARD,
) {
    /**
     * Compares by toString; a missing or null value hides the field. An empty map always shows it.
     */
    fun isVisible(values: Map<String, Any?>): Boolean =
        visibleWhen.all { (field, allowed) -> values[field]?.toString() in allowed }
}
