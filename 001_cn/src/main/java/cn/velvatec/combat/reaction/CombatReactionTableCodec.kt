/*
 * Converts a combat reaction table asset to and from pretty-printed JSON using Gson. encode trims
 * every string, writes enum names in lowercase, and nests each rule's conditions and output.
 * decode reverses this inside runCatching, so malformed input becomes a failed Result instead of a
 * thrown exception. Decoding is lenient: missing strings become empty, unknown enum names fall
 * back to defaults, and a missing columns array is rebuilt from the rules.
 */
package cn.velvatec.combat.reaction

import com.google.gson.GsonBuilder
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser

object CombatReactionTableCodec {
    private val gson = GsonBuilder().setPrettyPrinting().create()

    fun encode(asset: CombatReactionTableAsset): String {
        val root = JsonObject().apply {
            // The version written is always 4, whatever the asset's own schemaVersion holds.
            addProperty("schemaVersion", 4)
            addProperty("id", asset.id.trim())
            addProperty("displayName", asset.displayName.trim())
            add("columns", JsonArray().apply {
                asset.columns.forEach { column ->
                    add(JsonObject().apply {
                        addProperty("field", column.field.trim())
                        // Enum names are written in lowercase, and enumValue matches them without
                        // regard to case when decoding.
                        addProperty("valueType", column.valueType.name.lowercase())
                    })
                }
            })
            add("rules", JsonArray().apply { asset.rules.forEach { add(encodeRule(it)) } })
        }
        return gson.toJson(root)
    }

    fun decode(raw: String): Result<CombatReactionTableAsset> = runCatching {
        val root = JsonParser.parseString(raw).asJsonObject
        // Rules are decoded before columns because inferLegacyColumns needs them when the columns
        // key is absent.
        val rules = root.getAsJsonArray("rules")?.map { decodeRule(it.asJsonObject) }.orEmpty()
        // Only an absent key triggers inference. An empty array decodes to an empty column list.
        val columns = root.getAsJsonArray("columns")?.map {
            val column = it.asJsonObject
            CombatReactionColumn(
                field = column.string("field").orEmpty(),
                valueType = enumValue(column.string("valueType"), CombatReactionValueType.TEXT),
            )
        } ?: inferLegacyColumns(rules)
        CombatReactionTableAsset(
            schemaVersion = root.int("schemaVersion") ?: 4,
            id = root.string("id").orEmpty(),
            displayName = root.string("displayName").orEmpty(),
            columns = columns,
            rules = rules,
        )
    }

    // Derives the column list from the rule conditions when the table has no "columns" array.
    private fun inferLegacyColumns(rules: List<CombatReactionRule>): List<CombatReactionColumn> {
        // linkedMapOf keeps fields in first-seen order. If two conditions use field "hp" with
        // different types, putIfAbsent keeps the first condition's type.
        val fields = linkedMapOf<String, CombatReactionValueType>()
        rules.flatMap { it.conditions }.forEach { condition ->
            if (condition.field.isNotBlank()) {
                fields.putIfAbsent(condition.field, condition.valueType)
            }
        }
        return fields.map { (field, type) -> CombatReactionColumn(field, type) }.ifEmpty {
            // When no condition names a non-blank field, the result is a single damage_type column
            // with the constructor's default value type.
            listOf(CombatReactionColumn("damage_type"))
        }
    }

    private fun encodeRule(rule: CombatReactionRule): JsonObject {
        return JsonObject().apply {
            addProperty("id", rule.id.trim())
            addProperty("displayName", rule.displayName.trim())
            addProperty("enabled", rule.enabled)
            add("conditions", JsonArray().apply {
                rule.conditions.forEach { condition ->
                    add(JsonObject().apply {
                        addProperty("field", condition.field.trim())
                        addProperty("valueType", condition.valueType.name.lowercase())
                        addProperty("operator", condition.operator.name.lowercase())
                        addProperty("value", condition.value.trim())
                        // A blank secondValue is omitted. decode reads the missing key back as an
                        // empty string, so blank and absent round-trip the same way.
                        if (condition.secondValue.isNotBlank()) {
                            addProperty("secondValue", condition.secondValue.trim())
                        }
                    })
                }
            })
            add("output", encodeOutput(rule.output))
        }
    }

    private fun decodeRule(root: JsonObject): CombatReactionRule {
        return CombatReactionRule(
            id = root.string("id").orEmpty(),
            displayName = root.string("displayName").orEmpty(),
            enabled = root.boolean("enabled") ?: true,
            conditions = root.getAsJsonArray("conditions")?.map { condition ->
                val item = condition.asJsonObject
                CombatReactionCondition(
                    field = item.string("field").orEmpty(),
                    valueType = enumValue(item.string("valueType"), CombatReactionValueType.TEXT),
                    operator = enumValue(item.string("operator"), CombatReactionOperator.EQUALS),
                    value = item.string("value").orEmpty(),
                    secondValue = item.string("secondValue").orEmpty(),
                )
            }.orEmpty(),
            output = root.getAsJsonObject("output")?.let(::decodeOutput) ?: CombatReactionOutput(),
        )
    }

    private fun encodeOutput(output: CombatReactionOutput): JsonObject {
        return JsonObject().apply {
            addProperty("animationId", output.animationId.trim())
        }
    }

    // Falls back to the "actionId" key when "animationId" is absent.
    private fun decodeOutput(root: JsonObject): CombatReactionOutput {
        return CombatReactionOutput(
            animationId = root.string("animationId") ?: root.string("actionId").orEmpty(),
        )
    }

    private inline fun <reified T : Enum<T>> enumValue(raw: String?, fallback: T): T {
        // A null raw never matches any name, so it returns the fallback. For example, "Equals"
        // resolves to EQUALS.
        return enumValues<T>().firstOrNull {
            it.name.equals(raw, ignoreCase = true)
        } ?: fallback
    }

    private fun JsonObject.string(key: String): String? {
        // Any primitive, including numbers and booleans, comes back as its trimmed string form.
        // JSON null and objects give null.
        return get(key)?.takeIf(JsonElement::isJsonPrimitive)?.asString?.trim()
    }

    private fun JsonObject.int(key: String): Int? {
        // Only numeric primitives pass this check, so a quoted "4" yields null.
        return get(key)?.takeIf { it.isJsonPrimitive && it.asJsonPrimitive.isNumber }?.asInt
    }

    private fun JsonObject.boolean(key: String): Boolean? {
        // Only real JSON booleans pass this check. The string "false" yields null, which makes
        // enabled default to true.
        return get(key)?.takeIf { it.isJsonPrimitive && it.asJsonPrimitive.isBoolean }?.asBoolean
    }
}
