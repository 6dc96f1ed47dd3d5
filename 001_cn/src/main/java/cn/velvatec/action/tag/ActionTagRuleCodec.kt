/*
 * Converts ActionTagRuleAsset values to and from pretty-printed JSON text, using Gson's tree
 * model. encode normalizes and validates the asset first. It then writes schemaVersion, an
 * execution object and a sections object whose values are all/any/none tag conditions. decode
 * reads the same shape back and normalizes and validates the result. Because decode runs inside
 * runCatching, malformed JSON, wrong field types, an unsupported schema or a failed validation
 * come back as a failed Result rather than a thrown exception.
 */
package cn.velvatec.action.tag

import cn.velvatec.tag.rule.GameplayExecutionTagRules
import cn.velvatec.tag.rule.GameplayTagCondition
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser

object ActionTagRuleCodec {
    /**
     * disableHtmlEscaping keeps characters such as < or & in tag names literal in the output
     * instead of writing them as unicode escapes.
     */
    private val gson = GsonBuilder()
        .setPrettyPrinting()
        .disableHtmlEscaping()
        .create()

    fun encode(asset: ActionTagRuleAsset): String {
        val normalized = asset.normalized()
        val validation = ActionTagRuleValidator.validate(normalized)
        // Unlike decode, encoding throws IllegalArgumentException when the asset is invalid, so
        // callers must handle that exception.
        require(validation.valid) { "Action 标签规则无效。" }
        val root = JsonObject().apply {
            addProperty("schemaVersion", normalized.schemaVersion)
            add("execution", encodeExecution(normalized.execution))
            add("sections", JsonObject().also { sections ->
                normalized.sections.forEach { (section, condition) ->
                    sections.add(section, encodeCondition(condition))
                }
            })
        }
        return gson.toJson(root)
    }

    fun decode(raw: String): Result<ActionTagRuleAsset> = runCatching {
        val root = JsonParser.parseString(raw).asJsonObject
        // A document without schemaVersion is read as version 1; any other explicit number is
        // rejected by the check below.
        val schemaVersion = root.intOrDefault("schemaVersion", 1)
        require(schemaVersion == 1) {
            "Unsupported Action tag rule schema: $schemaVersion"
        }
        val execution = root.objectOrNull("execution")?.let(::decodeExecution) ?: GameplayExecutionTagRules()
        val sections = buildMap {
            // Sections keep the key order of the JSON object, and a single non-object section
            // value fails the whole decode.
            root.objectOrNull("sections")?.entrySet()?.forEach { (section, value) ->
                require(value.isJsonObject) { "Section rule must be an object: $section" }
                put(section, decodeCondition(value.asJsonObject))
            }
        }
        // The decoded asset is normalized before it is validated, so validation sees the same form
        // that encode would write. All validator errors are joined into one failure message.
        ActionTagRuleAsset(
            schemaVersion = schemaVersion,
            execution = execution,
            sections = sections
        ).normalized().also { asset ->
            val validation = ActionTagRuleValidator.validate(asset)
            require(validation.valid) { validation.errors.joinToString("；") }
        }
    }

    private fun encodeExecution(rules: GameplayExecutionTagRules): JsonObject = JsonObject().apply {
        add("identityTags", encodeTags(rules.identityTags))
        add("activation", encodeCondition(rules.activation))
        add("grantedWhileActive", encodeTags(rules.grantedWhileActive))
        add("blockedExecutionTags", encodeTags(rules.blockedExecutionTags))
        add("cancelledExecutionTags", encodeTags(rules.cancelledExecutionTags))
        addProperty("interruptible", rules.interruptible)
        add("interruptibleByTags", encodeTags(rules.interruptibleByTags))
    }

    private fun decodeExecution(json: JsonObject): GameplayExecutionTagRules = GameplayExecutionTagRules(
        identityTags = json.tags("identityTags"),
        activation = json.objectOrNull("activation")?.let(::decodeCondition) ?: GameplayTagCondition(),
        grantedWhileActive = json.tags("grantedWhileActive"),
        blockedExecutionTags = json.tags("blockedExecutionTags"),
        cancelledExecutionTags = json.tags("cancelledExecutionTags"),
        interruptible = json.booleanOrDefault("interruptible", true),
        interruptibleByTags = json.tags("interruptibleByTags")
    )

    private fun encodeCondition(condition: GameplayTagCondition): JsonObject = JsonObject().apply {
        add("all", encodeTags(condition.all))
        add("any", encodeTags(condition.any))
        add("none", encodeTags(condition.none))
    }

    private fun decodeCondition(json: JsonObject): GameplayTagCondition = GameplayTagCondition(
        all = json.tags("all"),
        any = json.tags("any"),
        none = json.tags("none")
    )

    private fun encodeTags(tags: Set<String>): JsonArray = JsonArray().apply {
        tags.forEach(::add)
    }

    private fun JsonObject.tags(name: String): Set<String> {
        val value = get(name) ?: return emptySet()
        require(value.isJsonArray) { "$name must be an array." }
        // Collecting into a LinkedHashSet drops duplicate tags and keeps first-seen order; for
        // example, ["a","b","a"] becomes {a, b}.
        return value.asJsonArray.mapTo(LinkedHashSet()) { item ->
            require(item.isJsonPrimitive && item.asJsonPrimitive.isString) {
                "$name must contain strings."
            }
            item.asString
        }
    }

    private fun JsonObject.objectOrNull(name: String): JsonObject? {
        // A key that is present with a JSON null value is not treated as missing. get returns
        // JsonNull, which fails the object check below.
        val value = get(name) ?: return null
        require(value.isJsonObject) { "$name must be an object." }
        return value.asJsonObject
    }

    private fun JsonObject.intOrDefault(name: String, default: Int): Int {
        // Only an absent key yields the default; a present value of the wrong type fails the
        // decode instead of falling back.
        val value = get(name) ?: return default
        require(value.isJsonPrimitive && value.asJsonPrimitive.isNumber) { "$name must be a number." }
        return value.asInt
    }

    private fun JsonObject.booleanOrDefault(name: String, default: Boolean): Boolean {
        val value = get(name) ?: return default
        require(value.isJsonPrimitive && value.asJsonPrimitive.isBoolean) { "$name must be a boolean." }
        return value.asBoolean
    }
}
