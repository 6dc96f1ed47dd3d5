package cn.velvatec.state_tree.runtime

import cn.velvatec.npc.DbeNpc
import cn.velvatec.state_tree.model.StateTreeMetadata
import org.apache.commons.scxml2.Context

/** Variable defaults written as expression text in the document (`<data id="x" expr="..."/>`), typed on use. */
object StateTreeVariableDefaults {
    /** Writes the tree-wide defaults into the root context. */
    fun applyStableDefaults(context: Context?, defaults: Map<String, String>, stateTreeId: String, reason: String) {
        if (context == null || defaults.isEmpty()) return
        // Overwrites any value already stored under the same name.
        defaults.forEach { (name, expr) -> context.setLocal(name, parse(expr)) }
        DbeNpc.LOGGER.debug("state_tree.defaults tree={} reason={} names={}", stateTreeId, reason, defaults.keys)
    }

    /** The defaults declared for one state, typed. */
    @JvmStatic
    fun stateDefaults(metadata: StateTreeMetadata, stateId: String?): Map<String, Any?> =
        metadata.stateVariableDefaults[stateId ?: return emptyMap()]?.mapValues { parse(it.value) } ?: emptyMap()

    /** "true"/"false" -> Boolean, whole numbers -> Int (Long when too large), decimals -> Double, quoted text -> its content. */
    @JvmStatic
    fun parse(expr: String?): Any? {
        val text = expr?.trim() ?: return null
        if (text.equals("true", true)) return true
        if (text.equals("false", true)) return false
        // Int is tried first: "5" gives Int 5, "3000000000" gives Long, and numbers beyond Long
        // fall through to Double.
        text.toIntOrNull()?.let { return it }
        text.toLongOrNull()?.let { return it }
        // "1.", ".5" and "1e3" (1000.0) become Double. "NaN" and "Infinity" stay text.
        if (Regex("[+-]?(\\d+\\.\\d*|\\.\\d+|\\d+)([eE][+-]?\\d+)?").matches(text)) return text.toDouble()
        // Quotes are stripped only when both ends match, and nothing inside is unescaped.
        if (text.length >= 2 && (text.first() == '"' && text.last() == '"' || text.first() == '\'' && text.last() == '\'')) {
            return text.substring(1, text.length - 1)
        }
        // Anything else is kept as the raw text.
        return text
    }

    /**
     * Long also maps to "integer", and null maps to "string".
     */
    @JvmStatic
    fun typeName(value: Any?): String = when (value) {
        is Boolean -> "boolean"
        is Double, is Float -> "decimal"
        is Number -> "integer"
        else -> "string"
    }
}
