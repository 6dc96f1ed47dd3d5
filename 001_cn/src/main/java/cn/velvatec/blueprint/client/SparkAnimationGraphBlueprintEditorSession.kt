/*
 * Keeps client-side, in-memory state for editing Spark animation graph blueprints. It holds one
 * editor entry per normalized blueprint name, per-graph drafts with revision counters, and each
 * owner graph's blend spaces. `remember` and `updateConfig` record editor contexts. Draft updates
 * and blend-space submissions write through the owner's blend-space cache and copy it into every
 * animation-role session and draft under the same owner. A single pending return, set by
 * `expectReturnTo`, is claimed by the next matching `remember` or `consumeNextEditorParent` call,
 * which then hands back the screen to reopen.
 */
package cn.velvatec.blueprint.client

import cn.velvatec.storage.animation_graph.AnimationGraphFileStore
import cn.tallenia.spark_core.animation.parallel_graph.serialization.ForMcAnimationGraphAuthoringCodec
import cn.tallenia.spark_core.animation.parallel_graph.serialization.SparkAnimationGraphSidecarConfig
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import net.minecraft.client.gui.screens.Screen
import net.minecraft.resources.ResourceLocation

/**
 * 客户端临时保存 Spark 连续蓝图上下文和蓝图内对比草稿。
 */
object SparkAnimationGraphBlueprintEditorSession {
    /**
     * Keyed by `normalizeBlueprintName` output, so "foo.json" and " foo" share one entry.
     */
    private val sessions = LinkedHashMap<String, SparkAnimationGraphBlueprintEditorEntry>()
    /**
     * Latest animation-role entry per entity; `remember` overwrites it, and
     * `updateConfig`/`propagateOwnerBlendSpaces` re-point it after `sessions` receives a new copy.
     */
    private val animationSessionsByEntity = LinkedHashMap<Int, SparkAnimationGraphBlueprintEditorEntry>()
    /**
     * Holds at most one draft per graph id, because `updateBlueprintDraft` drops other names that
     * use the same graph id.
     */
    private val blueprintDraftsByName = LinkedHashMap<String, BlueprintDraft>()
    /**
     * Owner graph id to the counter value from that owner's most recent draft update; a missing
     * owner reads as 0.
     */
    private val blueprintDraftRevisionsByOwner = LinkedHashMap<ResourceLocation, Long>()
    /**
     * Shared across all owners, so every draft update gets a strictly larger revision than any
     * earlier one, whatever its owner.
     */
    private var nextBlueprintDraftRevision = 0L
    /**
     * Keyed by the owner graph id's string form; the only writers store deep copies.
     */
    private val blendSpacesByOwner = LinkedHashMap<String, JsonArray>()
    /**
     * Filled from a claimed `PendingReturn` and emptied by `consumeNextEditorParent`.
     */
    private val nextEditorParentsByBlueprint = LinkedHashMap<String, Screen>()
    /**
     * Only one pending return exists at a time; a new `expectReturnTo` replaces it.
     */
    private var pendingReturn: PendingReturn? = null

    /**
     * `config` already carries the owner's blend spaces, and `blueprintJson` is canonicalized when
     * the JSON parses as an object.
     */
    data class BlueprintDraft(
        val blueprintName: String,
        val graphId: String,
        val graphRole: String,
        val config: JsonObject,
        val blueprintJson: String,
    )

    @JvmStatic
    fun remember(
        entityId: Int,
        blueprintName: String,
        configJson: String,
        graphRole: String,
        graphId: String? = null,
        returnBlueprintName: String? = null,
    ) {
        val normalizedName = normalizeBlueprintName(blueprintName)
        val normalizedRole = normalizeGraphRole(graphRole)
        val previous = sessions[normalizedName]
        /**
         * A malformed or non-object config string becomes null here instead of throwing, and
         * `normalize` receives that null.
         */
        val parsed = runCatching {
            JsonParser.parseString(configJson).takeIf { it.isJsonObject }?.asJsonObject
        }.getOrNull()
        /**
         * A pending return applies only to the same entity and role, and only when opening a
         * different blueprint from the one being left; that avoids re-entering the source.
         */
        val pending = pendingReturn?.takeIf {
            it.entityId == entityId &&
                it.expectedGraphRole == normalizedRole &&
                it.fromBlueprintName != normalizedName
        }
        /**
         * The pending return is consumed exactly once, on the first matching `remember`.
         */
        if (pending != null) {
            pendingReturn = null
        }
        val incomingConfig = SparkAnimationGraphSidecarConfig.normalize(parsed)
        /**
         * A blank or missing graph id keeps the previous entry's graph id.
         */
        val entryGraphId = graphId?.trim()?.ifBlank { null } ?: previous?.graphId
        /**
         * A unified incoming config replaces the previous one whole; otherwise previous values
         * fill only what the incoming config lacks. Blend spaces are then taken from the unmerged
         * incoming config when this graph owns them.
         */
        val effectiveConfig = withSharedBlendSpaces(
            when {
                previous == null -> incomingConfig
                SparkAnimationGraphSidecarConfig.isUnified(incomingConfig) -> incomingConfig
                else -> SparkAnimationGraphSidecarConfig.mergeMissing(incomingConfig, previous.config)
            },
            graphRole = normalizedRole,
            graphId = entryGraphId,
            sourceConfig = incomingConfig,
        )
        /**
         * The return target prefers the explicit argument, then the claimed pending return, then
         * the previous entry's value.
         */
        val entry = SparkAnimationGraphBlueprintEditorEntry(
            entityId = entityId,
            blueprintName = normalizedName,
            config = effectiveConfig,
            graphRole = normalizedRole,
            graphId = entryGraphId,
            returnBlueprintName = returnBlueprintName?.trim()?.ifBlank { null }?.let(::normalizeBlueprintName)
                ?: pending?.fromBlueprintName
                ?: previous?.returnBlueprintName,
        )
        sessions[normalizedName] = entry
        /**
         * The screen is parked by blueprint name, so a later `consumeNextEditorParent` finds it
         * even though `pendingReturn` is already cleared.
         */
        pending?.nextEditorParent?.let { nextEditorParentsByBlueprint[normalizedName] = it }
        /**
         * Rigpass entries are never indexed by entity, so `getForEntity` only yields
         * animation-role entries.
         */
        if (normalizedRole == "animation") {
            animationSessionsByEntity[entityId] = entry
        }
    }

    @JvmStatic
    fun get(blueprintName: String): SparkAnimationGraphBlueprintEditorEntry? =
        sessions[normalizeBlueprintName(blueprintName)]

    @JvmStatic
    fun getForEntity(entityId: Int): SparkAnimationGraphBlueprintEditorEntry? =
        animationSessionsByEntity[entityId]

    /**
     * Does nothing for an unknown blueprint. An owning graph pushes its blend spaces to all
     * related sessions and drafts; a dependent graph receives the owner's cached spaces instead.
     */
    @JvmStatic
    fun updateConfig(blueprintName: String, config: JsonObject) {
        val normalizedName = normalizeBlueprintName(blueprintName)
        val current = sessions[normalizedName] ?: return
        val normalized = SparkAnimationGraphSidecarConfig.normalize(config)
        val updatedConfig = if (ownsBlendSpaces(current.graphRole, current.graphId)) {
            withSubmittedBlendSpaces(normalized, current.graphRole, current.graphId)
        } else {
            withSharedBlendSpaces(normalized, current.graphRole, current.graphId, sourceConfig = normalized)
        }
        val updated = current.copy(
            config = updatedConfig,
        )
        sessions[normalizedName] = updated
        if (current.graphRole == "animation") {
            val entity = animationSessionsByEntity[current.entityId]
            // Re-points the entity index only when it currently points at this blueprint, so
            // another animation blueprint for the same entity stays indexed.
            if (entity?.blueprintName == normalizedName) {
                animationSessionsByEntity[current.entityId] = updated
            }
        }
    }

    @JvmStatic
    fun updateBlueprintDraft(
        blueprintName: String,
        graphId: String?,
        graphRole: String,
        config: JsonObject,
        blueprintJson: String,
    ) {
        val normalizedName = normalizeBlueprintName(blueprintName)
        // A draft without a graph id or with a blank body is silently ignored.
        val cleanGraphId = graphId?.trim()?.ifBlank { null } ?: return
        if (blueprintJson.isBlank()) return
        val normalizedRole = normalizeGraphRole(graphRole)
        // Enforces one draft per graph id. Saving "b" for graph g removes an older draft "a" for
        // g.
        blueprintDraftsByName.entries.removeIf { (name, draft) ->
            name != normalizedName && draft.graphId == cleanGraphId
        }
        // Works on a deep copy, so the caller's object and the stored draft never share JSON
        // nodes.
        val normalized = SparkAnimationGraphSidecarConfig.normalize(config.deepCopy())
        val sharedOrSubmitted = if (ownsBlendSpaces(normalizedRole, cleanGraphId)) {
            withSubmittedBlendSpaces(normalized, normalizedRole, cleanGraphId)
        } else {
            withSharedBlendSpaces(normalized, normalizedRole, cleanGraphId, sourceConfig = normalized)
        }
        blueprintDraftsByName[normalizedName] = BlueprintDraft(
            blueprintName = normalizedName,
            graphId = cleanGraphId,
            graphRole = normalizedRole,
            config = sharedOrSubmitted,
            blueprintJson = canonicalizeBlueprintDraftJson(blueprintJson),
        )
        // Bumps the owner's revision only when the graph id parses; an unparsable id stores the
        // draft without a revision.
        ownerOf(cleanGraphId)?.let { owner ->
            blueprintDraftRevisionsByOwner[owner] = ++nextBlueprintDraftRevision
        }
    }

    /**
     * Falls back to the raw text when parsing throws or the root is not an object.
     */
    private fun canonicalizeBlueprintDraftJson(blueprintJson: String): String {
        return runCatching {
            val root = JsonParser.parseString(blueprintJson).takeIf { it.isJsonObject }?.asJsonObject
                ?: return@runCatching blueprintJson
            ForMcAnimationGraphAuthoringCodec.canonicalizedAuthoringRoot(root).toString()
        }.getOrDefault(blueprintJson)
    }

    /**
     * Single-owner form of `encodedBlueprintDraftsForOwners`.
     */
    @JvmStatic
    fun encodedBlueprintDraftsForOwner(ownerGraphIdText: String?, excludedBlueprintName: String): String =
        encodedBlueprintDraftsForOwners(listOf(ownerGraphIdText), excludedBlueprintName)

    @JvmStatic
    fun encodedBlueprintDraftsForOwners(
        ownerGraphIdTexts: Iterable<String?>,
        excludedBlueprintName: String,
    ): String {
        // `ownerOf` parses the text untrimmed, while the exclusion set below trims first.
        val ownerGraphIds = ownerGraphIdTexts.mapNotNull(::ownerOf).toSet()
        if (ownerGraphIds.isEmpty()) return ""
        val excludedName = normalizeBlueprintName(excludedBlueprintName)
        // The given graph ids themselves are excluded, so only other graphs under those owners are
        // encoded.
        val excludedGraphIds = ownerGraphIdTexts.mapNotNull(::trimToGraphId).toSet()
        val drafts = blueprintDraftsByName.values
            .filter { it.blueprintName != excludedName && trimToGraphId(it.graphId) !in excludedGraphIds }
            .filter { ownerOf(it.graphId) in ownerGraphIds }
        val array = JsonArray()
        drafts.forEach { draft ->
            array.add(JsonObject().apply {
                addProperty("blueprint_name", draft.blueprintName)
                addProperty("graph_id", draft.graphId)
                addProperty("graph_role", draft.graphRole)
                add("config", draft.config.deepCopy())
                addProperty("blueprint_json", draft.blueprintJson)
            })
        }
        // Returns an empty string rather than "[]" when nothing matches, which matches the early
        // return above.
        return if (array.size() == 0) "" else array.toString()
    }

    @JvmStatic
    fun blueprintDraftForGraph(graphIdText: String?): BlueprintDraft? {
        val graphId = trimToGraphId(graphIdText) ?: return null
        // Compares parsed ids, so differing text that parses to the same id still matches; the
        // first draft in insertion order wins.
        return blueprintDraftsByName.values.firstOrNull { ResourceLocation.tryParse(it.graphId) == graphId }
    }

    @JvmStatic
    fun hasInternalBlueprintDraftsForOwner(ownerGraphIdText: String?): Boolean {
        // The input is reduced to its owner first, so passing an internal graph id asks about that
        // graph's owner.
        val ownerGraphId = trimmedOwner(ownerGraphIdText) ?: return false
        return blueprintDraftsByName.values.any { draft ->
            val draftGraphId = ResourceLocation.tryParse(draft.graphId)
            draftGraphId != null &&
                AnimationGraphFileStore.isInternalGraphId(draftGraphId) &&
                AnimationGraphFileStore.ownerGraphId(draftGraphId) == ownerGraphId
        }
    }

    @JvmStatic
    fun blueprintDraftRevisionForOwner(ownerGraphIdText: String?): Long =
        ownerOf(ownerGraphIdText)?.let(blueprintDraftRevisionsByOwner::get) ?: 0L

    @JvmStatic
    fun ownerBlendSpacesForGraph(graphIdText: String?): JsonArray? {
        val key = ownerKey(graphIdText) ?: return null
        // Returns a copy, so callers cannot change the cached spaces.
        return blendSpacesByOwner[key]?.let(::deepCopyArray)
    }

    @JvmStatic
    fun submitOwnerBlendSpacesForGraph(
        graphIdText: String?,
        spaces: JsonArray,
    ): SparkAnimationGraphBlueprintEditorEntry? {
        val key = ownerKey(graphIdText) ?: return null
        val copy = deepCopyArray(spaces)
        blendSpacesByOwner[key] = copy
        // Stores the array, then rewrites every animation session and draft under the owner.
        propagateOwnerBlendSpaces(key, copy)
        // Returns the owning graph's session, or null when no owner session is open.
        return sessions.values.firstOrNull { entry ->
            ownsBlendSpaces(entry.graphRole, entry.graphId) && ownerKey(entry.graphId) == key
        }
    }

    /**
     * Removes only the cache; configs already holding these spaces keep them.
     */
    @JvmStatic
    fun clearOwnerBlendSpaces(ownerGraphIdText: String?) {
        val key = ownerKey(ownerGraphIdText) ?: return
        blendSpacesByOwner.remove(key)
    }

    @JvmStatic
    fun clearBlueprintDraftsForOwner(ownerGraphIdText: String?) {
        val ownerGraphId = ownerOf(ownerGraphIdText) ?: return
        removeBlueprintDrafts(ownerGraphId)
        blueprintDraftRevisionsByOwner.remove(ownerGraphId)
    }

    /**
     * A compare-and-clear. When draft updates since `blueprintDraftRevisionForOwner` have changed
     * the revision, nothing is removed and false is returned. With revision 7 and expected 7,
     * drafts are removed and the revision entry is dropped even if no draft matched.
     */
    @JvmStatic
    fun clearBlueprintDraftsForOwnerIfRevision(ownerGraphIdText: String?, expectedRevision: Long): Boolean {
        val ownerGraphId = ownerOf(ownerGraphIdText) ?: return false
        val revision = blueprintDraftRevisionsByOwner[ownerGraphId] ?: return false
        if (revision != expectedRevision) {
            return false
        }
        val removed = removeBlueprintDrafts(ownerGraphId)
        blueprintDraftRevisionsByOwner.remove(ownerGraphId)
        return removed
    }

    private fun removeBlueprintDrafts(ownerGraphId: ResourceLocation): Boolean =
        blueprintDraftsByName.entries.removeIf { (_, draft) ->
            ownerOf(draft.graphId) == ownerGraphId
        }

    @JvmStatic
    fun blueprintDraftSummaryForOwner(ownerGraphIdText: String?): String {
        // The format is "count=N graphs=id1,id2", listing graph ids in insertion order.
        val ownerGraphId = ownerOf(ownerGraphIdText) ?: return "count=0 graphs="
        val drafts = blueprintDraftsByName.values.filter { ownerOf(it.graphId) == ownerGraphId }
        return "count=${drafts.size} graphs=${drafts.joinToString(",") { it.graphId }}"
    }

    @JvmStatic
    @JvmOverloads
    fun expectReturnTo(
        entityId: Int,
        fromBlueprintName: String,
        expectedGraphRole: String,
        nextEditorParent: Screen? = null,
    ) {
        pendingReturn = PendingReturn(
            entityId = entityId,
            fromBlueprintName = normalizeBlueprintName(fromBlueprintName),
            expectedGraphRole = normalizeGraphRole(expectedGraphRole),
            nextEditorParent = nextEditorParent,
        )
    }

    @JvmStatic
    fun consumeNextEditorParent(blueprintName: String): Screen? =
        nextEditorParentsByBlueprint.remove(normalizeBlueprintName(blueprintName))

    /**
     * Tries the parent parked by `remember` first. Failing that, it claims a matching pending
     * return directly, using the same entity, role and different-name rule as `remember`.
     */
    @JvmStatic
    fun consumeNextEditorParent(entityId: Int, blueprintName: String, graphRole: String): Screen? {
        val normalizedName = normalizeBlueprintName(blueprintName)
        val exact = consumeNextEditorParent(normalizedName)
        if (exact != null) return exact
        val normalizedRole = normalizeGraphRole(graphRole)
        val pr = pendingReturn?.takeIf {
            it.entityId == entityId &&
                it.expectedGraphRole == normalizedRole &&
                it.fromBlueprintName != normalizedName
        } ?: return null
        pendingReturn = null
        return pr.nextEditorParent
    }

    /**
     * "spark_graphs/" paths keep or gain ".json", and every other name loses it. "
     * spark_graphs\foo" becomes "spark_graphs/foo.json", and "bar.JSON" becomes "bar".
     */
    @JvmStatic
    fun normalizeBlueprintName(raw: String): String {
        val trimmed = raw.trim().replace('\\', '/')
        return when {
            trimmed.startsWith("spark_graphs/", ignoreCase = true) ->
                if (trimmed.endsWith(".json", ignoreCase = true)) trimmed else "$trimmed.json"

            trimmed.endsWith(".json", ignoreCase = true) -> trimmed.dropLast(5)
            else -> trimmed
        }
    }

    /**
     * Any role except "rigpass" (case-insensitive) becomes "animation", including blank input.
     */
    @JvmStatic
    fun normalizeGraphRole(raw: String): String =
        when (raw.trim().lowercase()) {
            "rigpass" -> "rigpass"
            else -> "animation"
        }

    /**
     * Rigpass configs and configs without a parsable owner pass through normalized. An owning
     * graph records its source config's blend spaces as the owner's without propagating them, and
     * a dependent graph takes the cached owner spaces when any exist.
     */
    private fun withSharedBlendSpaces(
        config: JsonObject,
        graphRole: String,
        graphId: String?,
        sourceConfig: JsonObject? = null,
    ): JsonObject {
        val normalized = SparkAnimationGraphSidecarConfig.normalize(config)
        if (graphRole != "animation") return normalized
        val key = ownerKey(graphId) ?: return normalized
        if (ownsBlendSpaces(graphRole, graphId)) {
            val blendSpaces = sourceConfig?.let(::blendSpacesCopy) ?: blendSpacesCopy(normalized)
            blendSpacesByOwner[key] = deepCopyArray(blendSpaces)
            return withBlendSpaces(normalized, blendSpaces)
        }
        val shared = blendSpacesByOwner[key] ?: return normalized
        return withBlendSpaces(normalized, shared)
    }

    private fun withSubmittedBlendSpaces(
        config: JsonObject,
        graphRole: String,
        graphId: String?,
    ): JsonObject {
        val normalized = SparkAnimationGraphSidecarConfig.normalize(config)
        // Only a non-internal animation graph may submit; other configs are returned normalized
        // and unchanged.
        val key = ownerKey(graphId)?.takeIf { ownsBlendSpaces(graphRole, graphId) } ?: return normalized
        val spaces = blendSpacesCopy(normalized)
        blendSpacesByOwner[key] = deepCopyArray(spaces)
        propagateOwnerBlendSpaces(key, spaces)
        return withBlendSpaces(normalized, spaces)
    }

    /**
     * Sessions are updated first, because the entity index is then re-pointed at the new copies
     * stored in `sessions`; without that step, `getForEntity` would return stale entries.
     */
    private fun propagateOwnerBlendSpaces(key: String, spaces: JsonArray) {
        sessions.entries.forEach { entry ->
            val current = entry.value
            if (current.graphRole == "animation" && ownerKey(current.graphId) == key) {
                entry.setValue(current.copy(config = withBlendSpaces(current.config, spaces)))
            }
        }
        blueprintDraftsByName.entries.forEach { entry ->
            val draft = entry.value
            if (draft.graphRole == "animation" && ownerKey(draft.graphId) == key) {
                entry.setValue(draft.copy(config = withBlendSpaces(draft.config, spaces)))
            }
        }
        animationSessionsByEntity.entries.forEach { entry ->
            val refreshed = sessions[entry.value.blueprintName] ?: return@forEach
            if (refreshed.graphRole == "animation") {
                entry.setValue(refreshed)
            }
        }
    }

    /**
     * Each config receives its own copy of the array, so later edits to one config do not reach
     * another.
     */
    private fun withBlendSpaces(config: JsonObject, spaces: JsonArray): JsonObject =
        SparkAnimationGraphSidecarConfig.normalize(config).apply {
            add("blend_spaces", deepCopyArray(spaces))
        }

    /**
     * A missing or non-array "blend_spaces" value yields an empty array.
     */
    private fun blendSpacesCopy(config: JsonObject): JsonArray =
        (config.get("blend_spaces") as? JsonArray)?.let(::deepCopyArray) ?: JsonArray()

    private fun deepCopyArray(array: JsonArray): JsonArray =
        array.deepCopy()

    private fun ownerOf(graphIdText: String?): ResourceLocation? =
        graphIdText?.let(ResourceLocation::tryParse)?.let(AnimationGraphFileStore::ownerGraphId)

    private fun trimmedOwner(graphIdText: String?): ResourceLocation? =
        trimToGraphId(graphIdText)?.let(AnimationGraphFileStore::ownerGraphId)

    private fun ownerKey(graphIdText: String?): String? =
        trimmedOwner(graphIdText)?.toString()

    /**
     * True only for an animation role with a parsable, non-internal graph id; rigpass and internal
     * graphs never own blend spaces.
     */
    private fun ownsBlendSpaces(graphRole: String, graphIdText: String?): Boolean =
        graphRole == "animation" && trimToGraphId(graphIdText)?.let { !AnimationGraphFileStore.isInternalGraphId(it) } == true

    private fun trimToGraphId(text: String?): ResourceLocation? =
        text?.trim()?.ifBlank { null }?.let(ResourceLocation::tryParse)

    /**
     * Matched by entity, expected role and a different blueprint name.
     */
    private data class PendingReturn(
        val entityId: Int,
        val fromBlueprintName: String,
        val expectedGraphRole: String,
        val nextEditorParent: Screen?,
    )
}
