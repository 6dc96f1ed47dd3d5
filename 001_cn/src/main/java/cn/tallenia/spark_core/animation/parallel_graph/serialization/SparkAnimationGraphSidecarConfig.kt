/*
 * Builds, cleans and merges the sidecar JSON that holds an animation graph's graph-level settings:
 * parameters, blend profiles and spaces, action slot groups, metadata and rig-pass options.
 * empty() produces the full skeleton of slots. normalize() copies onto that skeleton only those
 * input slots whose JSON type matches, then ensures the standard input parameters. Each public
 * builder, merger and marker returns through normalize(), so its result has the same shape as
 * empty(). The unified flag in metadata is written by markUnified and read by isUnified, and
 * applyToLegacyEnvelope writes the cleaned slots back into an older graph object.
 */
package cn.tallenia.spark_core.animation.parallel_graph.serialization

import cn.tallenia.spark_core.animation.parallel_graph.input.AnimationGraphInputParameters
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.google.gson.JsonParser

/**
 * Spark 图 sidecar 的统一配置规范。
 *
 * 普通字段直接缺省；语义缺省只由 metadata.spark_sidecar_unified 表示。
 */
object SparkAnimationGraphSidecarConfig {

    /**
     * Written by empty() and kept by normalize() whenever the input has no numeric version; a
     * string such as "2" is not read as a number and falls back to this.
     */
    const val VERSION = 1

    /** 统一 sidecar 标记在 metadata 内的键。 */
    private const val UNIFIED_METADATA_KEY = "spark_sidecar_unified"

    /**
     * Slots that applyToLegacyEnvelope writes into a target; version and display_name are
     * deliberately not in the list.
     */
    private val GRAPH_SETTING_KEYS = listOf(
        "parameters",
        "blend_profiles",
        "blend_spaces",
        "action_slot_groups",
        "metadata",
        "rig_pass_enabled",
        "rig_pass_graph_id",
        "rig_pass_budget"
    )

    /**
     * Every slot is present with an empty or default value; the budget defaults to 10 traces per
     * tick and a reuse distance of 0.05. metadata is deep-copied so later additions never touch
     * the caller's defaults object.
     */
    fun empty(metadata: JsonObject = JsonObject()): JsonObject =
        JsonObject().apply {
            addProperty("version", VERSION)
            addProperty("display_name", "")
            add("parameters", JsonObject())
            add("blend_profiles", JsonArray())
            add("blend_spaces", JsonArray())
            add("action_slot_groups", JsonArray())
            add("metadata", metadata.deepCopy())
            addProperty("rig_pass_enabled", false)
            addProperty("rig_pass_graph_id", "")
            add("rig_pass_budget", JsonObject().apply {
                addProperty("max_traces_per_tick", 10)
                addProperty("trace_reuse_distance", 0.05f)
            })
        }

    /**
     * 只规范格式，不补语义。
     */
    fun normalize(
        config: JsonObject?,
        metadataDefaults: JsonObject = JsonObject()
    ): JsonObject {
        // Starting from the skeleton means missing or wrongly typed slots keep their defaults,
        // e.g. {"parameters": [1]} is skipped because it is an array, and parameters stays {}.
        val normalized = empty(metadataDefaults)
        if (config == null) {
            return normalized.apply(::ensureStandardInputParameters)
        }
        copyString(config, normalized, "display_name")
        copyObject(config, normalized, "parameters")
        copyArray(config, normalized, "blend_profiles")
        copyArray(config, normalized, "blend_spaces")
        copyArray(config, normalized, "action_slot_groups")
        // A metadata object in config replaces the metadataDefaults copy wholesale; defaults
        // survive only when config has no metadata object.
        copyObject(config, normalized, "metadata")
        copyBoolean(config, normalized, "rig_pass_enabled")
        copyString(config, normalized, "rig_pass_graph_id")
        copyObject(config, normalized, "rig_pass_budget")
        normalized.addProperty("version", config.getAsIntOrNull("version") ?: VERSION)
        return normalized.apply(::ensureStandardInputParameters)
    }

    /**
     * primary 已有语义，缺失普通槽位时从 fallback 取值。
     */
    fun mergeMissing(
        primary: JsonObject?,
        fallback: JsonObject?,
        metadataDefaults: JsonObject = JsonObject()
    ): JsonObject {
        // With no primary, the normalized fallback is the whole result.
        if (primary == null) return normalize(fallback, metadataDefaults)
        val merged = normalize(primary, metadataDefaults)
        val normalizedFallback = normalize(fallback, metadataDefaults)

        if (merged.getAsStringOrNull("display_name").isNullOrBlank()) {
            normalizedFallback.getAsStringOrNull("display_name")?.takeIf { it.isNotBlank() }?.let {
                merged.addProperty("display_name", it)
            }
        }
        // Per-entry merge: primary's parameters win, and fallback only adds names primary lacks;
        // both sides already hold the standard parameters, so primary's versions of those are
        // kept.
        mergeObjectEntries(merged, normalizedFallback, "parameters")
        // Arrays are replaced whole, and only when primary's is empty; elements are never merged.
        copyArrayIfEmpty(merged, normalizedFallback, "blend_profiles")
        copyArrayIfEmpty(merged, normalizedFallback, "blend_spaces")
        copyArrayIfEmpty(merged, normalizedFallback, "action_slot_groups")
        mergeMetadata(merged, normalizedFallback)
        // The result is true when either side is true, so a primary false cannot override a
        // fallback true.
        if (merged.getAsBooleanOrNull("rig_pass_enabled") != true &&
            normalizedFallback.getAsBooleanOrNull("rig_pass_enabled") == true
        ) {
            merged.addProperty("rig_pass_enabled", true)
        }
        if (merged.getAsStringOrNull("rig_pass_graph_id").isNullOrBlank()) {
            normalizedFallback.getAsStringOrNull("rig_pass_graph_id")?.takeIf { it.isNotBlank() }?.let {
                merged.addProperty("rig_pass_graph_id", it)
            }
        }
        // normalize already filled primary's budget with the defaults when it was absent, so
        // fallback's budget is taken only when primary explicitly had an empty object.
        copyObjectIfEmpty(merged, normalizedFallback, "rig_pass_budget")
        return normalize(merged, metadataDefaults)
    }

    /** 在 metadata 中写入统一 sidecar 标记。 */
    fun markUnified(
        config: JsonObject?,
        metadataDefaults: JsonObject = JsonObject()
    ): JsonObject = normalize(config, metadataDefaults).apply {
        // Sets the flag to true, overwriting any earlier value; the outer normalize then
        // re-establishes the standard shape.
        val metadata = getAsJsonObjectOrNull("metadata") ?: JsonObject().also { add("metadata", it) }
        metadata.addProperty(UNIFIED_METADATA_KEY, true)
    }.let { normalize(it, metadataDefaults) }

    /** 只根据 metadata 中的显式标记判断。 */
    fun isUnified(config: JsonObject?): Boolean =
        normalize(config).getAsJsonObjectOrNull("metadata")
            ?.getAsBooleanOrNull(UNIFIED_METADATA_KEY) == true

    /** 补普通缺省槽位并盖统一标记。 */
    fun migrateAuthoringDefaults(
        primary: JsonObject?,
        fallback: JsonObject?,
        metadataDefaults: JsonObject = JsonObject()
    ): JsonObject = markUnified(mergeMissing(primary, fallback, metadataDefaults), metadataDefaults)

    /** 判断配置是否包含可编辑的资源或 rig pass 设置。 */
    fun hasEditableAssets(config: JsonObject?): Boolean {
        // Standard input parameters exactly as normalization inserts them are dropped before the
        // check, so they never count as entries.
        val normalized = normalize(config)
        // Entries are dropped only when their JSON equals the standard value, so a standard
        // parameter whose value was changed still counts. The removal mutates the normalized copy,
        // not the caller's config.
        val standardParameters = AnimationGraphInputParameters.standardParameterObject()
        normalized.getAsJsonObjectOrNull("parameters")?.entrySet()
            ?.removeIf { (name, value) -> standardParameters.get(name) == value }
        // rig_pass_budget is not checked, so a changed budget alone does not make the config
        // editable.
        return hasObjectEntries(normalized, "parameters") ||
            hasArrayEntries(normalized, "blend_profiles") ||
            hasArrayEntries(normalized, "blend_spaces") ||
            hasArrayEntries(normalized, "action_slot_groups") ||
            normalized.getAsBooleanOrNull("rig_pass_enabled") == true ||
            normalized.getAsStringOrNull("rig_pass_graph_id").isNullOrBlank().not()
    }

    /** 从编辑器设置中构建 sidecar 配置。 */
    fun fromAuthoringSettings(
        settings: JsonObject,
        metadataDefaults: JsonObject = JsonObject()
    ): JsonObject {
        // Settings carry JSON slots under *_json keys, as text or as an already parsed element;
        // action_slot_groups is not read here and stays empty.
        val config = empty(metadataDefaults)
        settings.getAsStringOrNull("display_name")?.let { config.addProperty("display_name", it) }
        copyParsedSetting(settings, config, "parameters_json", "parameters", JsonObject::class.java)
        copyParsedSetting(settings, config, "blend_profiles_json", "blend_profiles", JsonArray::class.java)
        copyParsedSetting(settings, config, "blend_spaces_json", "blend_spaces", JsonArray::class.java)
        copyParsedSetting(settings, config, "metadata_json", "metadata", JsonObject::class.java)
        copyParsedSetting(settings, config, "rig_pass_budget_json", "rig_pass_budget", JsonObject::class.java)
        settings.getAsBooleanOrNull("rig_pass_enabled")?.let {
            config.addProperty("rig_pass_enabled", it)
        }
        settings.getAsStringOrNull("rig_pass_graph_id")?.let {
            config.addProperty("rig_pass_graph_id", it)
        }
        // Keeps any leading bracketed scope of model_index and appends the trimmed skeleton id.
        // Example: "[player]old" with " hero " gives "[player]hero". With no model_index, or with
        // no leading bracket group, the result is "[entity]hero".
        settings.getAsStringOrNull("skeleton_id")?.trim()?.takeIf { it.isNotBlank() }?.let { modelId ->
            val metadata = config.getAsJsonObjectOrNull("metadata") ?: JsonObject().also { config.add("metadata", it) }
            val scope = metadata.getAsStringOrNull("model_index")
                ?.let { Regex("^\\[[^]]+]").find(it)?.value }
                ?: "[entity]"
            metadata.addProperty("model_index", "$scope$modelId")
        }
        return normalize(config, metadataDefaults)
    }

    /** 从自包含 Spark 图资产中抽取 sidecar 槽位。 */
    fun fromGraphAsset(
        root: JsonObject,
        metadataDefaults: JsonObject = JsonObject()
    ): JsonObject {
        // Top-level slots are read first. Then any correctly typed slot under
        // extensions.sparkcore.animation_graph replaces them whole, with no merging.
        val config = empty(metadataDefaults)
        copyString(root, config, "display_name")
        copyObject(root, config, "parameters")
        copyArray(root, config, "blend_profiles")
        copyArray(root, config, "blend_spaces")
        copyObject(root, config, "metadata")
        copyBoolean(root, config, "rig_pass_enabled")
        copyString(root, config, "rig_pass_graph_id")
        copyObject(root, config, "rig_pass_budget")

        animationGraphExtension(root)?.let { extension ->
            copyString(extension, config, "display_name")
            copyObject(extension, config, "parameters")
            copyArray(extension, config, "blend_profiles")
            copyArray(extension, config, "blend_spaces")
            copyObject(extension, config, "metadata")
            copyBoolean(extension, config, "rig_pass_enabled")
            copyString(extension, config, "rig_pass_graph_id")
            copyObject(extension, config, "rig_pass_budget")
        }
        return normalize(config, metadataDefaults)
    }

    /** 只写图级 sidecar 槽位，保留 graphs/transitions 等图结构字段。 */
    fun applyToLegacyEnvelope(target: JsonObject, config: JsonObject?) {
        // A null config leaves the target unchanged.
        if (config == null) return
        val normalized = normalize(config)
        for (key in GRAPH_SETTING_KEYS) {
            val value = normalized.get(key) ?: continue
            // Empty or blank slots are skipped so the target's own values are not cleared;
            // rig_pass_budget is always written, and booleans never count as empty.
            if (value.isEmpty() && key != "rig_pass_budget") continue
            target.add(key, value.deepCopy())
        }
    }

    private fun copyParsedSetting(
        from: JsonObject,
        to: JsonObject,
        sourceKey: String,
        targetKey: String,
        expectedType: Class<out JsonElement>
    ) {
        // A missing or null key changes nothing, and so does a blank string. Other strings are
        // parsed as JSON, where malformed text makes Gson throw. Non-string elements are used as
        // they are.
        val raw = from.get(sourceKey) ?: return
        if (raw.isJsonNull) return
        val parsed = when {
            raw.isJsonPrimitive && raw.asJsonPrimitive.isString -> raw.asString.trim()
                .takeIf { it.isNotEmpty() }?.let(JsonParser::parseString) ?: return
            else -> raw
        }
        // A value of the wrong JSON type, whether parsed or given directly, aborts the whole build
        // with GraphLoadException.
        if (!expectedType.isInstance(parsed)) {
            throw GraphLoadException(null, "$sourceKey 必须是 ${expectedType.simpleName} 或对应 JSON 字符串")
        }
        to.add(targetKey, parsed.deepCopy())
    }

    /**
     * Creates the parameters object if it is absent, then hands it to
     * AnimationGraphInputParameters.ensureIn.
     */
    private fun ensureStandardInputParameters(config: JsonObject) {
        val parameters = config.getAsJsonObjectOrNull("parameters")
            ?: JsonObject().also { config.add("parameters", it) }
        AnimationGraphInputParameters.ensureIn(parameters)
    }

    /**
     * Wrongly typed values are ignored rather than rejected, leaving the target's default in
     * place.
     */
    private fun copyObject(from: JsonObject, to: JsonObject, key: String) {
        val value = from.get(key) ?: return
        if (value.isJsonObject) to.add(key, value.asJsonObject.deepCopy())
    }

    private fun copyArray(from: JsonObject, to: JsonObject, key: String) {
        val value = from.get(key) ?: return
        if (value.isJsonArray) to.add(key, value.asJsonArray.deepCopy())
    }

    private fun copyString(from: JsonObject, to: JsonObject, key: String) {
        from.getAsStringOrNull(key)?.let { to.addProperty(key, it) }
    }

    private fun copyBoolean(from: JsonObject, to: JsonObject, key: String) {
        from.getAsBooleanOrNull(key)?.let { to.addProperty(key, it) }
    }

    private fun animationGraphExtension(root: JsonObject): JsonObject? {
        val extensions = root.getAsJsonObjectOrNull("extensions") ?: return null
        val sparkCore = extensions.getAsJsonObjectOrNull("sparkcore") ?: return null
        return sparkCore.getAsJsonObjectOrNull("animation_graph")
    }

    /**
     * The argument order is target then source, the reverse of the copy helpers above. The
     * fallback is used only when it is a non-empty object.
     */
    private fun copyObjectIfEmpty(to: JsonObject, from: JsonObject, key: String) {
        val current = to.get(key)
        val fallback = from.get(key)
        if (current.isEmpty() && fallback != null && !fallback.isEmpty() && fallback.isJsonObject) {
            to.add(key, fallback.asJsonObject.deepCopy())
        }
    }

    private fun copyArrayIfEmpty(to: JsonObject, from: JsonObject, key: String) {
        val current = to.get(key)
        val fallback = from.get(key)
        if (current.isEmpty() && fallback != null && !fallback.isEmpty() && fallback.isJsonArray) {
            to.add(key, fallback.asJsonArray.deepCopy())
        }
    }

    /**
     * Same key-by-key rule as mergeObjectEntries: existing metadata keys in the target are never
     * overwritten.
     */
    private fun mergeMetadata(to: JsonObject, from: JsonObject) {
        val fallback = from.getAsJsonObjectOrNull("metadata") ?: return
        if (fallback.entrySet().isEmpty()) return
        val metadata = to.getAsJsonObjectOrNull("metadata") ?: JsonObject().also { to.add("metadata", it) }
        for ((key, value) in fallback.entrySet()) {
            if (!metadata.has(key)) metadata.add(key, value.deepCopy())
        }
    }

    private fun mergeObjectEntries(to: JsonObject, from: JsonObject, key: String) {
        val fallback = from.getAsJsonObjectOrNull(key) ?: return
        if (fallback.entrySet().isEmpty()) return
        val target = to.getAsJsonObjectOrNull(key) ?: JsonObject().also { to.add(key, it) }
        for ((entryKey, value) in fallback.entrySet()) {
            if (!target.has(entryKey)) target.add(entryKey, value.deepCopy())
        }
    }

    private fun hasObjectEntries(config: JsonObject, key: String): Boolean =
        config.getAsJsonObjectOrNull(key)?.entrySet()?.isNotEmpty() == true

    private fun hasArrayEntries(config: JsonObject, key: String): Boolean =
        config.getAsJsonArrayOrNull(key)?.size()?.let { it > 0 } == true

    /**
     * Treats null, JsonNull, an empty object or array, and a blank string as empty; numbers and
     * booleans are never empty.
     */
    private fun JsonElement?.isEmpty(): Boolean = when {
        this == null || this is JsonNull -> true
        isJsonObject -> asJsonObject.entrySet().isEmpty()
        isJsonArray -> asJsonArray.size() == 0
        isJsonPrimitive && asJsonPrimitive.isString -> asString.isBlank()
        else -> false
    }

    /**
     * Like the typed getters below, this returns null on a type mismatch instead of coercing, so
     * callers fall back to defaults.
     */
    private fun JsonObject.getAsStringOrNull(key: String): String? {
        val value = get(key) ?: return null
        if (!value.isJsonPrimitive) return null
        val primitive = value.asJsonPrimitive
        return if (primitive.isString) primitive.asString else null
    }

    private fun JsonObject.getAsIntOrNull(key: String): Int? {
        val value = get(key) ?: return null
        if (!value.isJsonPrimitive) return null
        val primitive = value.asJsonPrimitive
        return if (primitive.isNumber) primitive.asInt else null
    }

    private fun JsonObject.getAsBooleanOrNull(key: String): Boolean? {
        val value = get(key) ?: return null
        if (!value.isJsonPrimitive) return null
        val primitive = value.asJsonPrimitive
        return if (primitive.isBoolean) primitive.asBoolean else null
    }

    private fun JsonObject.getAsJsonObjectOrNull(key: String): JsonObject? {
        val value = get(key) ?: return null
        return if (value.isJsonObject) value.asJsonObject else null
    }

    private fun JsonObject.getAsJsonArrayOrNull(key: String): JsonArray? {
        val value = get(key) ?: return null
        return if (value.isJsonArray) value.asJsonArray else null
    }
}
