/*
 * Finds the first enabled rule in a reaction table whose conditions all hold against a field map,
 * and returns that rule's id and output, or null if no rule matches. For each condition, readField
 * resolves the field and turns Gson values into Boolean, Double or String. The value is then
 * compared as text, number or boolean, based on the condition's value type. ANY and EXISTS return
 * before any typed comparison.
 */
package cn.velvatec.combat.reaction

import com.google.gson.JsonElement
import com.google.gson.JsonObject

object CombatReactionTableMatcher {
    fun match(asset: CombatReactionTableAsset, fields: Map<String, Any?>): CombatReactionMatch? {
        // Rule order matters because the first enabled match wins. A rule with no conditions
        // matches any input, since all() on an empty list is true.
        val rule = asset.rules.firstOrNull { candidate ->
            candidate.enabled && candidate.conditions.all { condition -> matches(condition, fields) }
        } ?: return null
        return CombatReactionMatch(rule.id, rule.output)
    }

    private fun matches(condition: CombatReactionCondition, fields: Map<String, Any?>): Boolean {
        // ANY skips the field lookup, so it holds even when the field is absent.
        if (condition.operator == CombatReactionOperator.ANY) return true
        val actual = readField(fields, condition.field)
        if (condition.operator == CombatReactionOperator.EXISTS) return actual != null
        return when (condition.valueType) {
            CombatReactionValueType.TEXT -> compareText(actual?.toString(), condition)
            CombatReactionValueType.NUMBER -> compareNumber(actual.toNumber(), condition)
            CombatReactionValueType.BOOLEAN -> compareBoolean(actual.toBooleanValue(), condition)
        }
    }

    private fun compareText(actual: String?, condition: CombatReactionCondition): Boolean {
        if (actual == null) return false
        // Both sides are trimmed and compared ignoring case, so " Fire " equals "fire". Ordering
        // operators always give false for text.
        val equal = actual.trim().equals(condition.value.trim(), ignoreCase = true)
        return when (condition.operator) {
            CombatReactionOperator.EQUALS -> equal
            CombatReactionOperator.NOT_EQUALS -> !equal
            else -> false
        }
    }

    private fun compareNumber(actual: Double?, condition: CombatReactionCondition): Boolean {
        if (actual == null) return false
        // If the condition value is not numeric, every numeric operator fails instead of throwing.
        val expected = condition.value.toDoubleOrNull() ?: return false
        return when (condition.operator) {
            CombatReactionOperator.EQUALS -> actual == expected
            CombatReactionOperator.NOT_EQUALS -> actual != expected
            CombatReactionOperator.GREATER_THAN -> actual > expected
            CombatReactionOperator.GREATER_OR_EQUAL -> actual >= expected
            CombatReactionOperator.LESS_THAN -> actual < expected
            CombatReactionOperator.LESS_OR_EQUAL -> actual <= expected
            // The bounds may come in either order. Value 10 with secondValue 2 gives the range
            // 2..10, inclusive at both ends.
            CombatReactionOperator.BETWEEN -> {
                val second = condition.secondValue.toDoubleOrNull() ?: return false
                val min = minOf(expected, second)
                val max = maxOf(expected, second)
                actual in min..max
            }
            else -> false
        }
    }

    private fun compareBoolean(actual: Boolean?, condition: CombatReactionCondition): Boolean {
        if (actual == null) return false
        val expected = condition.value.toBooleanValue() ?: return false
        return when (condition.operator) {
            CombatReactionOperator.EQUALS -> actual == expected
            CombatReactionOperator.NOT_EQUALS -> actual != expected
            else -> false
        }
    }

    // Exact key first, then walks a dotted path through maps (case-insensitive key fallback) and JSON objects.
    private fun readField(fields: Map<String, Any?>, path: String): Any? {
        // A non-null value under the literal key, such as "a.b", wins over walking the path. A
        // null stored there falls through to the walk.
        fields[path]?.let { return it.unwrapJson() }
        var current: Any? = fields
        // Blank segments are dropped, so "a..b" walks a and then b. A blank path returns the whole
        // field map.
        for (segment in path.split('.').filter(String::isNotBlank)) {
            current = when (val value = current) {
                is Map<*, *> -> value[segment] ?: value.entries.firstOrNull { entry -> entry.key?.toString()?.equals(segment, ignoreCase = true) == true }?.value
                is JsonObject -> value.get(segment)
                else -> return null
            }
        }
        return current.unwrapJson()
    }

    private fun Any?.unwrapJson(): Any? = when (val value = this) {
        is JsonElement -> when {
            value.isJsonNull -> null
            value.isJsonPrimitive && value.asJsonPrimitive.isBoolean -> value.asBoolean
            // JSON numbers always become Double, so integer and decimal fields compare the same
            // way.
            value.isJsonPrimitive && value.asJsonPrimitive.isNumber -> value.asDouble
            value.isJsonPrimitive -> value.asString
            else -> value
        }
        else -> value
    }

    private fun Any?.toNumber(): Double? = when (val value = this) {
        is Number -> value.toDouble()
        else -> value?.toString()?.trim()?.toDoubleOrNull()
    }

    /**
     * Takes a Boolean or a few text spellings, trimmed and lowercased. Any other text yields null,
     * which makes the condition fail.
     */
    private fun Any?.toBooleanValue(): Boolean? = when (val value = this) {
        is Boolean -> value
        null -> null
        else -> when (value.toString().trim().lowercase()) {
            "1", "true", "yes", "是", "真" -> true
            "0", "false", "no", "否", "假" -> false
            else -> null
        }
    }
}
