/*
 * Rewrites an animation graph JSON tree in place so that it has a parameters object, and so that
 * comparisons on two legacy locomotion flags test inputMagnitude instead. It reports whether
 * anything was modified. normalize first secures the parameters object, then walks every object
 * and array depth-first, checking each object as a possible rule before visiting its values. Each
 * step folds its result into one changed flag.
 */
package cn.tallenia.spark_core.animation.parallel_graph.input

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject

object AnimationGraphInputGraphNormalizer {

    private const val MOVE_THRESHOLD = 0.05f

    /**
     * Returns true when any step altered root. If the parameters entry is missing or holds a
     * non-object value, it is replaced by an empty object before
     * AnimationGraphInputParameters.ensureIn runs on it.
     */
    fun normalize(root: JsonObject): Boolean {
        var changed = false

        val parameters = root.getAsJsonObjectOrNull("parameters") ?: JsonObject().also {
            root.add("parameters", it)
            changed = true
        }
        // The call sits left of || so it still runs when changed is already true; swapping the
        // operands would skip it.
        changed = AnimationGraphInputParameters.ensureIn(parameters) || changed
        changed = normalizeElement(root) || changed

        return changed
    }

    private fun normalizeElement(element: JsonElement?): Boolean {
        if (element == null || element.isJsonNull) {
            return false
        }

        return when {
            element.isJsonObject -> normalizeObject(element.asJsonObject)
            element.isJsonArray -> normalizeArray(element.asJsonArray)
            else -> false
        }
    }

    private fun normalizeArray(array: JsonArray): Boolean {
        var changed = false
        array.forEach { child ->
            changed = normalizeElement(child) || changed
        }
        return changed
    }

    private fun normalizeObject(obj: JsonObject): Boolean {
        var changed = false

        // A plain assignment is enough because changed is still false here; the children's results
        // are or-ed in below.
        changed = normalizeLocomotionRule(obj)

        // map collects the values into a new list before any child is normalized.
        obj.entrySet()
            .map { it.value }
            .forEach { child ->
                changed = normalizeElement(child) || changed
            }

        return changed
    }

    /**
     * Rewrites comparisons on the legacy locomotion flags into a threshold check on inputMagnitude.
     */
    private fun normalizeLocomotionRule(rule: JsonObject): Boolean {
        if (rule.getAsStringOrNull("type") != "param_comparison") {
            return false
        }

        val paramName = rule.getAsStringOrNull("param_name") ?: return false
        if (paramName !in setOf("locomotion_intent_active", "locomotion_recently_moving")) {
            return false
        }

        // For example, {"type":"param_comparison","param_name":"locomotion_recently_moving"} gains
        // param_name inputMagnitude and threshold 0.05, and its other fields stay as they were. A
        // second pass returns false because the name no longer matches.
        rule.addProperty("param_name", "inputMagnitude")
        rule.addProperty("threshold", MOVE_THRESHOLD)
        return true
    }

    private fun JsonObject.getAsJsonObjectOrNull(key: String): JsonObject? {
        val value = get(key) ?: return null
        return value.takeIf(JsonElement::isJsonObject)?.asJsonObject
    }

    private fun JsonObject.getAsStringOrNull(key: String): String? {
        val value = get(key) ?: return null
        // JSON null, numbers, booleans, objects and arrays all yield null, so a non-string type
        // never matches a rule.
        if (!value.isJsonPrimitive || !value.asJsonPrimitive.isString) {
            return null
        }
        return value.asString
    }
}
