/*
 * Converts an input-mapping asset to and from pretty-printed JSON with snake_case keys. encode
 * normalizes the asset, then writes every binding and combination field, with enums as lowercase
 * constant names. decode reads the same layout leniently, using a default for each absent or
 * non-primitive field. It normalizes each entry and then the whole asset, and reports any failure
 * through a Result instead of throwing.
 */
package cn.velvatec.input.asset

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser

object InputMappingCodec {
    /**
     * With HTML escaping disabled, characters such as < or = in tags are written literally instead
     * of as unicode escapes.
     */
    private val gson: Gson = GsonBuilder()
        .setPrettyPrinting()
        .disableHtmlEscaping()
        .create()

    fun encode(asset: InputMappingAsset): String {
        val normalized = asset.normalized()
        val encodedBindings = JsonArray()
        for (binding in normalized.bindings) {
            val item = JsonObject()
            item.addProperty("id", binding.id)
            item.addProperty("enabled", binding.enabled)
            // Enum names are written in lowercase; enumValue matches case-insensitively, so decode
            // reads them back to the same constants.
            item.addProperty("device", binding.device.name.lowercase())
            item.addProperty("key_code", binding.keyCode)
            item.addProperty("control", binding.modifiers.control)
            item.addProperty("shift", binding.modifiers.shift)
            item.addProperty("alt", binding.modifiers.alt)
            item.addProperty("order_independent", binding.orderIndependent)
            item.addProperty("trigger", binding.trigger.name.lowercase())
            item.addProperty("hold_seconds", binding.holdSeconds)
            item.addProperty("output_tag", binding.outputTag)
            encodedBindings.add(item)
        }

        val encodedCombinations = JsonArray()
        for (combination in normalized.combinations) {
            val item = JsonObject()
            item.addProperty("id", combination.id)
            item.addProperty("enabled", combination.enabled)
            val sequence = JsonArray()
            for (tag in combination.inputTags) sequence.add(tag)
            item.add("input_tags", sequence)
            item.addProperty("ordered", combination.ordered)
            item.addProperty("max_interval_seconds", combination.maxIntervalSeconds)
            item.addProperty("require_previous_held", combination.requirePreviousHeld)
            item.addProperty("consume_final_input", combination.consumeFinalInput)
            item.addProperty("priority", combination.priority)
            val cancel = JsonArray()
            for (tag in combination.cancelTags) cancel.add(tag)
            item.add("cancel_tags", cancel)
            item.addProperty("output_tag", combination.outputTag)
            encodedCombinations.add(item)
        }

        return gson.toJson(JsonObject().apply {
            addProperty("schema_version", normalized.schemaVersion)
            add("bindings", encodedBindings)
            add("combinations", encodedCombinations)
        })
    }

    /**
     * runCatching turns every exception below into Result.failure, so a single bad entry fails the
     * whole decode. That includes malformed JSON, a non-object root or element, an unsupported
     * version and an unknown enum name.
     */
    fun decode(raw: String): Result<InputMappingAsset> = runCatching {
        val root = JsonParser.parseString(raw).asJsonObject
        // A missing schema_version counts as 1; the value is only range-checked and is not passed
        // on to the decoded asset.
        val version = int(root, "schema_version", 1)
        require(version in 1..2) { "按键映射文件版本不受支持：$version" }

        // A missing or non-array bindings field gives an empty list; an element that is not an
        // object makes asJsonObject throw.
        val bindings = root["bindings"]?.takeIf { it.isJsonArray }?.asJsonArray?.map { element ->
            val item = element.asJsonObject
            val device = enumValue(
                raw = string(item, "device", "keyboard"),
                fallback = InputDeviceType.KEYBOARD
            )
            // An entry without enabled loads disabled, and one without trigger uses PRESS.
            InputMappingBinding(
                id = string(item, "id", ""),
                enabled = boolean(item, "enabled", false),
                device = device,
                keyCode = int(
                    obj = item,
                    name = "key_code",
                    fallback = if (device == InputDeviceType.MOUSE_WHEEL) {
                        // The key_code default depends on the device decoded just above: 1 for
                        // MOUSE_WHEEL, 32 for any other device.
                        1
                    } else {
                        32
                    }
                ),
                modifiers = InputModifiers(
                    control = boolean(item, "control", false),
                    shift = boolean(item, "shift", false),
                    alt = boolean(item, "alt", false)
                ),
                orderIndependent = boolean(item, "order_independent", false),
                trigger = enumValue(
                    raw = string(item, "trigger", "press"),
                    fallback = InputTriggerType.PRESS
                ),
                holdSeconds = double(item, "hold_seconds", 0.35),
                outputTag = string(item, "output_tag", "")
            ).normalized()
        }.orEmpty()

        // Unlike binding flags, ordered and consumeFinalInput default to true here, with a
        // 0.35-second interval and priority 0.
        val combinations = root["combinations"]?.takeIf { it.isJsonArray }?.asJsonArray?.map { element ->
            val item = element.asJsonObject
            // Tag entries that are not primitives, such as nested arrays or JSON null, are
            // dropped. input_tags keeps order and duplicates, while cancel_tags goes through a
            // LinkedHashSet, so ["a","b","a"] becomes {a, b}.
            InputTagCombinationRule(
                id = string(item, "id", ""),
                enabled = boolean(item, "enabled", false),
                inputTags = item["input_tags"]
                    ?.takeIf(JsonElement::isJsonArray)
                    ?.asJsonArray
                    ?.mapNotNull { tag ->
                        tag.takeIf(JsonElement::isJsonPrimitive)?.asString
                    }
                    .orEmpty(),
                ordered = boolean(item, "ordered", true),
                maxIntervalSeconds = double(item, "max_interval_seconds", 0.35),
                requirePreviousHeld = boolean(item, "require_previous_held", false),
                consumeFinalInput = boolean(item, "consume_final_input", true),
                priority = int(item, "priority", 0),
                cancelTags = item["cancel_tags"]
                    ?.takeIf(JsonElement::isJsonArray)
                    ?.asJsonArray
                    ?.mapNotNullTo(LinkedHashSet()) { tag ->
                        tag.takeIf(JsonElement::isJsonPrimitive)?.asString
                    }
                    .orEmpty(),
                outputTag = string(item, "output_tag", "")
            ).normalized()
        }.orEmpty()

        InputMappingAsset(bindings = bindings, combinations = combinations).normalized()
    }

    /**
     * Trims the text and returns fallback only when the result is empty; otherwise it matches
     * constant names ignoring case, so " Mouse_Wheel " gives MOUSE_WHEEL. An unmatched name throws
     * instead of falling back.
     */
    private inline fun <reified T : Enum<T>> enumValue(raw: String, fallback: T): T {
        val clean = raw.trim()
        if (clean.isEmpty()) return fallback
        return enumValues<T>().firstOrNull { it.name.equals(clean, ignoreCase = true) }
            ?: throw IllegalStateException("按键映射枚举值无效：$raw")
    }

    /**
     * Each reader returns fallback when the field is absent or not a primitive (object, array or
     * JSON null). A primitive of the wrong kind is converted by Gson, which throws for text like
     * "abc" read as a number.
     */
    private fun string(obj: JsonObject, name: String, fallback: String): String {
        return obj[name]?.takeIf(JsonElement::isJsonPrimitive)?.asString ?: fallback
    }

    private fun boolean(obj: JsonObject, name: String, fallback: Boolean): Boolean {
        return obj[name]?.takeIf(JsonElement::isJsonPrimitive)?.asBoolean ?: fallback
    }

    private fun int(obj: JsonObject, name: String, fallback: Int): Int {
        return obj[name]?.takeIf(JsonElement::isJsonPrimitive)?.asInt ?: fallback
    }

    private fun double(obj: JsonObject, name: String, fallback: Double): Double {
        return obj[name]?.takeIf(JsonElement::isJsonPrimitive)?.asDouble ?: fallback
    }
}
