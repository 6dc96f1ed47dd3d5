/*
 * Converts between the editor's free-text inputs and structured values: delimited lists, name=expr
 * variable entries and tree ids. formatVariables joins entries with "; ", and parseVariables
 * splits that output again because ';' is one of its separators.
 */
package cn.velvatec.blueprint.client.state_tree.support

import cn.velvatec.state_tree.authoring.StateTreeAuthoringDocument
import cn.velvatec.state_tree.authoring.StateTreeEditorVariable
import cn.velvatec.state_tree.pack.StateTreeIdRules
import net.minecraft.resources.ResourceLocation

object StateTreeEditorText {
    /**
     * Splits on commas, semicolons or newlines, trims each part, drops empty parts and keeps only
     * the first of any duplicates. For example, "a, b;;a" gives [a, b].
     */
    fun splitEditorList(raw: String): List<String> =
        raw.split(',', ';', '\n')
            .map(String::trim)
            .filter(String::isNotEmpty)
            .distinct()

    fun parseVariables(raw: String): List<StateTreeEditorVariable> =
        raw.split(',', ';', '\n')
            .mapNotNull { entry ->
                val value = entry.trim()
                if (value.isEmpty()) {
                    null
                } else {
                    // Only the first '=' separates the name from the expression. "hp = x=1" gives
                    // name hp and expr "x=1". An entry without '=' gets an empty expr, and "=5" is
                    // dropped because it has no name.
                    val name = value.substringBefore('=').trim()
                    if (name.isEmpty()) {
                        null
                    } else {
                        StateTreeEditorVariable(name, value.substringAfter('=', "").trim())
                    }
                }
            }

    fun formatVariables(document: StateTreeAuthoringDocument): String =
        document.variables.joinToString("; ") { variable ->
            if (variable.expr.isBlank()) variable.name else "${variable.name}=${variable.expr}"
        }

    fun currentTreeId(rawInput: String, defaultNamespace: String): String =
        StateTreeIdRules.normalizeTreeId(sanitizeTreeIdInput(rawInput), defaultNamespace).toString()

    /**
     * Turns backslashes into '/', replaces each run of disallowed characters with a single '_',
     * strips edge '/', '_' and '-', and falls back to default_npc/main when nothing remains. For
     * example, " a b\c " becomes "a_b/c".
     */
    fun sanitizeTreeIdInput(raw: String): String =
        raw.trim()
            .replace('\\', '/')
            .replace(Regex("[^A-Za-z0-9_\\-/:.]+"), "_")
            .trim('/', '_', '-')
            .ifBlank { "default_npc/main" }

    /**
     * A parsable id yields its path without a leading state_trees/ prefix. An unparsable id is
     * sanitized instead. Both branches end at default_npc/main when the result is empty.
     */
    fun treeIdInputFromId(raw: String): String =
        ResourceLocation.tryParse(raw)
            ?.path
            ?.removePrefix("state_trees/")
            ?.ifBlank { "default_npc/main" }
            ?: sanitizeTreeIdInput(raw).ifBlank { "default_npc/main" }
}
