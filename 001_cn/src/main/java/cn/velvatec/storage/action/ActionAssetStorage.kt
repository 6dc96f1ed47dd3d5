/*
 * Stores a pack's Action assets through LocalPackStorage, each as an action.json with an optional
 * tag_rules.json under the ACTION board, in draft and official copies. Reads decode the asset,
 * attach its tag rules and validate. Writes validate, check input-route references for removed
 * sections, keep notify graph drafts in step, then write the action before its tag rules. Commit
 * runs in an official transaction: it prepares notify graph plans, then commits the action and
 * then the tag rules, and rolls the plans back if either commit fails. Official reads use a
 * process-wide cache that successful commits and renames invalidate by bumping per-action revision
 * counters.
 */
package cn.velvatec.storage.action

import cn.velvatec.action.asset.ActionAsset
import cn.velvatec.action.asset.ActionAssetCodec
import cn.velvatec.action.asset.ActionAssetValidator
import cn.velvatec.action.asset.ActionMarker
import cn.velvatec.action.asset.ActionSectionMarkers
import cn.velvatec.action.asset.ActionValidationResult
import cn.velvatec.action.tag.ActionTagRuleAsset
import cn.velvatec.action.tag.ActionTagRuleCodec
import cn.velvatec.action.tag.ActionTagRuleValidation
import cn.velvatec.action.tag.ActionTagRuleValidator
import cn.velvatec.storage.core.base.LocalStorageBoard
import cn.velvatec.storage.core.base.LocalStorageRef
import cn.velvatec.storage.core.sync.LocalStorageResult
import cn.velvatec.storage.input.ActionInputRouteReferenceIndex
import cn.velvatec.storage.pack.LocalPackAccess
import cn.velvatec.storage.pack.LocalPackIndex
import cn.velvatec.storage.pack.LocalPackRoots
import cn.velvatec.storage.pack.LocalPackStorage
import cn.velvatec.storage.pack.LocalPackStorageRegistry
import java.nio.file.Path
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong

/**
 * The default storage is looked up with the raw packId, while every other pack-scoped lookup and
 * cache key in this class uses safePackId.
 */
class ActionAssetStorage(
    packId: String = "default",
    private val validator: ActionAssetValidator = ActionAssetValidator(),
    private val storage: LocalPackStorage = LocalPackStorageRegistry.storage(packId)
) {
    private val safePackId: String = LocalPackRoots.safePackId(packId)
    /**
     * Lazy, so the notify graph storage is only built when a method first needs it.
     */
    private val notifyGraphs: ActionNotifyGraphStorage by lazy { ActionNotifyGraphStorage(safePackId) }

    val packId: String
        get() = safePackId

    /**
     * Records the two revisions the entry was loaded at. A null asset caches the fact that no
     * official action exists.
     */
    private data class CachedOfficialAction(
        val contentRevision: Long,
        val actionRevision: Long,
        val asset: ActionAsset?
    )

    /**
     * Includes the pack root so entries from different roots never match; markOfficialChange only
     * evicts keys under the current root.
     */
    private data class OfficialCacheKey(
        val root: Path,
        val packId: String,
        val actionId: String
    )

    /**
     * Merges the official scan with the draft board, so draft-only actions are listed too. The
     * slot filter drops tag_rules.json entries, and distinct removes ids found in both.
     */
    fun listIds(): List<String> =
        (storage.scan(LocalStorageBoard.ACTION) + LocalPackIndex.scanDraftBoard(safePackId, LocalStorageBoard.ACTION))
            .filter { it.slot == FILE_NAME }
            .map(LocalStorageRef::id)
            .distinct()
            .sorted()

    fun listOfficialIds(): List<String> =
        storage.scan(LocalStorageBoard.ACTION)
            .filter { it.slot == FILE_NAME }
            .map(LocalStorageRef::id)
            .distinct()
            .sorted()

    /**
     * Validation runs on every call, cache hit or not. Any decode, tag rule or validation failure
     * comes back as a failed Result.
     */
    fun readOfficial(id: String): Result<ActionAsset?> =
        runCatching {
            // Both revisions are read before compute, so a change made during the load is caught
            // by the next read.
            val contentRevision = LocalPackAccess.contentRevision(safePackId)
            val actionRevision = officialRevision(safePackId, id)
            val cacheKey = OfficialCacheKey(LocalPackRoots.root(), safePackId, id)
            // Reuse the cached entry only while both the pack content and this action's revision are unchanged.
            val cached = officialCache.compute(cacheKey) { _, current ->
                if (
                    current?.contentRevision == contentRevision &&
                    current.actionRevision == actionRevision
                ) {
                    current
                } else {
                    // loadOfficial runs inside compute. If it throws, ConcurrentHashMap stores
                    // nothing for the key, and runCatching turns the exception into a failed
                    // Result.
                    CachedOfficialAction(
                        contentRevision = contentRevision,
                        actionRevision = actionRevision,
                        asset = loadOfficial(id)
                    )
                }
            } ?: error("Official Action cache did not publish a value.")
            // A null cached asset means there is no official action, which yields success(null).
            cached.asset?.also { asset ->
                validator.validate(asset).requireValid()
            }
        }

    /**
     * Returns null whenever no draft action exists, even if an official one does. Draft tag rules
     * fall back to the official file.
     */
    fun readDraft(id: String): Result<ActionAsset?> =
        read(storage.readDraft(ref(id))).mapCatching { asset ->
            asset?.let { attachTagRules(it, readDraftTagRules(id).getOrThrow()) }
        }

    fun status(id: String): LocalStorageResult = storage.status(ref(id))

    fun writeDraft(id: String, asset: ActionAsset): Result<LocalStorageResult> =
        runCatching {
            require(asset.id == id) { "Action ID must match its storage ID." }
            // Stored drafts always carry schemaVersion 9, whatever the caller passed, and the
            // normalized copy is the one validated.
            val normalized = asset.copy(schemaVersion = 9)
            validator.validate(normalized).requireValid()
            validateTagRules(normalized)
            // Sections are compared against the official asset, not the current draft.
            requireSectionRoutesRemainValid(id, normalized)
            // Read before any write, so the title sync compares against the old draft, or the
            // official asset if there is no draft.
            val previous = readDraft(id).getOrThrow() ?: readOfficial(id).getOrThrow()
            notifyGraphs.ensureDrafts(id, normalized)
            notifyGraphs.syncRenamedDraftTitles(id, previous, normalized)
            // Tag rules are written only after the action draft succeeds. Once both are attempted,
            // the tag rule result is returned.
            val result = storage.writeDraft(ref(id), ActionAssetCodec.encode(normalized))
            if (!result.ok) result
            else storage.writeDraft(tagRuleRef(id), ActionTagRuleCodec.encode(normalized.tagRules))
        }

    /**
     * With equal ids, the current content is rewritten as a draft, which re-normalizes and
     * re-validates it, and then committed. Otherwise the source's revision is also bumped so its
     * cached official entry is dropped.
     */
    fun renameAndCommit(sourceId: String, destinationId: String): Result<LocalStorageResult> =
        runCatching {
            val trimmedDestinationId = destinationId.trim()
            require(trimmedDestinationId.isNotBlank()) { "Action ID is blank." }
            if (sourceId == trimmedDestinationId) {
                val current = readDraft(sourceId).getOrThrow() ?: readOfficial(sourceId).getOrThrow()
                    ?: throw IllegalArgumentException("Action does not exist.")
                val staged = writeDraft(sourceId, current).getOrThrow()
                if (!staged.ok) staged else commit(sourceId)
            } else {
                val renamed = rename(sourceId, trimmedDestinationId)
                if (!renamed.ok) renamed else commit(trimmedDestinationId).also { committed ->
                    if (committed.ok) markOfficialChange(safePackId, sourceId)
                }
            }
        }

    /**
     * Failed commit results travel out of the transaction block as OfficialCommitRejected and are
     * turned back into a result here. Other exceptions propagate. Only an ok result bumps the
     * revision.
     */
    fun commit(id: String): LocalStorageResult {
        val result = try {
            storage.withOfficialTransaction {
                commitInTransaction(id)
            }
        } catch (rejected: OfficialCommitRejected) {
            rejected.result
        }
        if (result.ok) markOfficialChange(safePackId, id)
        return result
    }

    private fun commitInTransaction(id: String): LocalStorageResult {
        // Checks that the draft decodes, matches the id and is valid. Without a draft action
        // nothing is checked and draftAsset stays null.
        storage.readDraft(ref(id))?.let { draft ->
            val asset = ActionAssetCodec.decode(draft).getOrThrow()
            require(asset.id == id) { "Action ID must match its storage ID." }
            validator.validate(asset).requireValid()
        }
        val draftAsset = storage.readDraft(ref(id))?.let { raw ->
            ActionAssetCodec.decode(raw).getOrThrow()
        }
        // Draft tag rules are validated on their own here, and against the draft's sections only
        // when both drafts exist.
        val draftTagRules = storage.readDraft(tagRuleRef(id))?.let { raw ->
            ActionTagRuleCodec.decode(raw).getOrThrow().also { rules ->
                ActionTagRuleValidator.validate(rules).requireValid()
            }
        }
        if (draftAsset != null && draftTagRules != null) {
            validateTagRules(draftAsset.copy(tagRules = draftTagRules))
        }
        val preservedGraphPlans = draftAsset?.let { notifyGraphs.prepareCommit(id, it) }
        // If commitDraft throws, the prepared graph plans are rolled back before the exception is
        // rethrown. A non-ok result also rolls back.
        val actionResult = runCatching { storage.commitDraft(ref(id)) }
            .getOrElse { cause ->
                preservedGraphPlans?.let(notifyGraphs::rollbackPrepared)
                throw cause
            }
        if (!actionResult.ok) {
            preservedGraphPlans?.let(notifyGraphs::rollbackPrepared)
            throw OfficialCommitRejected(actionResult)
        }
        // Tag rules are committed only when a draft or operation draft exists. Otherwise the
        // action's result stands as the final one.
        val tagStatus = storage.status(tagRuleRef(id)).status
        val hasTagRuleDraft =
            tagStatus?.draftExists == true || tagStatus?.operationDraftExists == true
        val tagResult = if (hasTagRuleDraft) {
            storage.commitDraft(tagRuleRef(id))
        } else {
            actionResult
        }
        if (!tagResult.ok) {
            preservedGraphPlans?.let(notifyGraphs::rollbackPrepared)
            throw OfficialCommitRejected(tagResult)
        }
        // When no draft action content was readable, all notify graphs for the id are deleted
        // instead of finished.
        if (draftAsset != null) {
            notifyGraphs.finishCommit(id, draftAsset)
        } else {
            notifyGraphs.deleteAll(id)
        }
        return tagResult
    }

    private class OfficialCommitRejected(val result: LocalStorageResult) :
        RuntimeException(result.message)

    /**
     * The graph discard runs whatever the action result is. A failed tag rule discard is returned
     * first. A failed action discard counts as success if graphs or tag rules were discarded, for
     * example when only graph drafts existed.
     */
    fun discard(id: String): LocalStorageResult {
        val actionResult = storage.discardDraft(ref(id))
        val tagStatus = storage.status(tagRuleRef(id)).status
        val hasTagRuleDraft =
            tagStatus?.draftExists == true || tagStatus?.operationDraftExists == true
        val tagResult = if (hasTagRuleDraft) storage.discardDraft(tagRuleRef(id)) else null
        val disposableGraphDiscarded = notifyGraphs.discard(id)
        if (tagResult != null && !tagResult.ok) return tagResult
        return if (!actionResult.ok && (disposableGraphDiscarded || tagResult?.ok == true)) {
            actionResult.copy(ok = true, message = "")
        } else {
            actionResult
        }
    }

    /**
     * The route check throws IllegalArgumentException rather than returning a result. Tag rules
     * are deleted only if a draft or official file exists.
     */
    fun delete(id: String): LocalStorageResult {
        requireNoInputRouteReferences(id)
        val actionResult = storage.delete(ref(id))
        if (!actionResult.ok) return actionResult
        return if (hasTagRule(id)) storage.delete(tagRuleRef(id)) else actionResult
    }

    /**
     * The source is read before the storage copy, so a missing source throws with nothing copied.
     * writeDraft then re-stamps the id and writes tag rules for the destination.
     */
    fun copy(sourceId: String, destinationId: String): LocalStorageResult {
        val source = readDraft(sourceId).getOrThrow() ?: readOfficial(sourceId).getOrThrow()
            ?: throw IllegalArgumentException("Source Action does not exist.")
        val copied = storage.copy(ref(sourceId), ref(destinationId))
        if (!copied.ok) return copied
        notifyGraphs.copyCurrent(sourceId, destinationId, source)
        val rewritten = writeDraft(destinationId, source.copy(id = destinationId)).getOrThrow()
        return if (rewritten.ok) copied else rewritten
    }

    fun copyAndCommit(sourceId: String, destinationId: String): LocalStorageResult {
        val copied = copy(sourceId, destinationId)
        if (!copied.ok) return copied
        return commit(destinationId)
    }

    fun deleteAndCommit(id: String): LocalStorageResult {
        val staged = delete(id)
        if (!staged.ok) return staged
        val committed = commit(id)
        return committed
    }

    /**
     * Scan errors block the delete just as found usages do, because the reference state cannot be
     * confirmed.
     */
    private fun requireNoInputRouteReferences(id: String) {
        val scan = ActionInputRouteReferenceIndex.findAction(safePackId, id)
        if (scan.errors.isNotEmpty()) {
            throw IllegalArgumentException("无法确认 Action 输入路由引用：${scan.errors.joinToString("；")}")
        }
        if (scan.usages.isNotEmpty()) {
            throw IllegalArgumentException("Action 仍被输入路由引用：${scan.usages.joinToString("，")}")
        }
    }

    /**
     * Only sections present officially but missing from next are checked, and nothing is checked
     * when no official asset exists. For example, official sections A and B with next holding only
     * A scans B. Names are compared normalized, but the index receives the first original name.
     */
    private fun requireSectionRoutesRemainValid(
        id: String,
        next: ActionAsset
    ) {
        val official = readOfficial(id).getOrThrow() ?: return
        val nextSections = next.markers.asSequence()
            .filter(ActionSectionMarkers::isSection)
            .map { ActionSectionMarkers.normalizeName(it.name) }
            .filter(String::isNotBlank)
            .toSet()
        val removedSections = official.markers.asSequence()
            .filter(ActionSectionMarkers::isSection)
            .map(ActionMarker::name)
            .distinctBy(ActionSectionMarkers::normalizeName)
            .filter { ActionSectionMarkers.normalizeName(it) !in nextSections }
        removedSections.forEach { sectionName ->
            val scan = ActionInputRouteReferenceIndex.findSection(
                packId = safePackId,
                actionId = id,
                sectionName = sectionName
            )
            if (scan.errors.isNotEmpty()) {
                throw IllegalArgumentException("无法确认 Section 输入路由引用：${scan.errors.joinToString("；")}")
            }
            if (scan.usages.isNotEmpty()) {
                throw IllegalArgumentException("Section $sectionName 仍被输入路由引用：${scan.usages.joinToString("，")}")
            }
        }
    }

    /**
     * Tag rules are renamed only if they exist. Notify graphs are copied and the rename remembered
     * before the destination draft is rewritten with the new id.
     */
    fun rename(sourceId: String, destinationId: String): LocalStorageResult {
        val source = readDraft(sourceId).getOrThrow() ?: readOfficial(sourceId).getOrThrow()
            ?: throw IllegalArgumentException("Source Action does not exist.")
        val renamed = storage.rename(ref(sourceId), ref(destinationId))
        if (!renamed.ok) return renamed
        if (hasTagRule(sourceId)) {
            val tagResult = storage.rename(tagRuleRef(sourceId), tagRuleRef(destinationId))
            if (!tagResult.ok) return tagResult
        }
        notifyGraphs.copyCurrent(sourceId, destinationId, source)
        notifyGraphs.rememberRename(sourceId, destinationId)
        val rewritten = writeDraft(destinationId, source.copy(id = destinationId)).getOrThrow()
        return if (rewritten.ok) renamed else rewritten
    }

    fun readNotifyGraphOfficial(id: String, graphRef: String): Result<String?> =
        runCatching { notifyGraphs.readOfficial(id, graphRef) }

    fun readNotifyGraphDraft(id: String, graphRef: String): Result<String?> =
        runCatching { notifyGraphs.readDraft(id, graphRef) }

    fun writeNotifyGraphDraft(id: String, graphRef: String, json: String): Result<Unit> =
        runCatching {
            // Makes sure the action has a draft of its own before a graph draft is written beside
            // it.
            ensureParentDraft(id)
            notifyGraphs.writeDraft(id, graphRef, json)
        }

    fun copyNotifyGraphDraft(
        id: String,
        sourceRef: String,
        targetRef: String,
        displayName: String,
        sourceJson: String? = null
    ): Result<Unit> =
        runCatching {
            ensureParentDraft(id)
            notifyGraphs.copyDraft(id, sourceRef, targetRef, displayName, sourceJson)
        }

    /**
     * Copies the official raw text into the draft unchanged, without decoding it. Throws when
     * neither a draft nor an official copy exists.
     */
    private fun ensureParentDraft(id: String) {
        if (storage.readDraft(ref(id)) != null) return
        val official = storage.readOfficial(ref(id)) ?: throw IllegalArgumentException("Action 不存在。")
        require(storage.writeDraft(ref(id), official).ok) { "Action 草稿创建失败。" }
    }

    /**
     * A missing file gives success(null), while decode or validation failures stay inside the
     * Result.
     */
    private fun read(raw: String?): Result<ActionAsset?> {
        if (raw == null) return Result.success(null)
        return ActionAssetCodec.decode(raw).mapCatching { asset ->
            validator.validate(asset).requireValid()
            asset
        }
    }

    private fun readOfficialTagRules(id: String): Result<ActionTagRuleAsset> =
        readTagRules(storage.readOfficial(tagRuleRef(id)))

    /**
     * Throws on decode or tag rule failure. It is only called from the cache's compute.
     */
    private fun loadOfficial(id: String): ActionAsset? {
        val action = storage.readOfficial(ref(id)) ?: return null
        val asset = ActionAssetCodec.decode(action).getOrThrow()
        return attachTagRules(asset, readOfficialTagRules(id).getOrThrow())
    }

    private fun readDraftTagRules(id: String): Result<ActionTagRuleAsset> =
        readTagRules(
            storage.readDraft(tagRuleRef(id))
                ?: storage.readOfficial(tagRuleRef(id))
        )

    /**
     * A missing tag rule file yields an empty default rule asset rather than null.
     */
    private fun readTagRules(raw: String?): Result<ActionTagRuleAsset> =
        if (raw == null) Result.success(ActionTagRuleAsset()) else ActionTagRuleCodec.decode(raw)

    private fun attachTagRules(asset: ActionAsset, rules: ActionTagRuleAsset): ActionAsset {
        return asset.copy(tagRules = rules).also(::validateTagRules)
    }

    private fun validateTagRules(asset: ActionAsset) {
        // Raw section names in marker order, with exact duplicates dropped. Unlike
        // requireSectionRoutesRemainValid, they are not normalized.
        val sections = asset.markers.asSequence()
            .filter(ActionSectionMarkers::isSection)
            .map(ActionMarker::name)
            .toCollection(LinkedHashSet())
        ActionTagRuleValidator.validate(asset.tagRules, sections).requireValid()
    }

    /**
     * Fails with IllegalArgumentException whose message joins every validation error.
     */
    private fun ActionValidationResult.requireValid() {
        require(valid) { errors.joinToString("；") }
    }

    private fun ActionTagRuleValidation.requireValid() {
        require(valid) { errors.joinToString("；") }
    }

    private fun hasTagRule(id: String): Boolean =
        storage.readDraft(tagRuleRef(id)) != null || storage.readOfficial(tagRuleRef(id)) != null

    private fun ref(id: String): LocalStorageRef =
        LocalStorageRef(LocalStorageBoard.ACTION, id, FILE_NAME)

    private fun tagRuleRef(id: String): LocalStorageRef =
        LocalStorageRef(LocalStorageBoard.ACTION, id, TAG_RULE_FILE_NAME)

    companion object {
        const val FILE_NAME = "action.json"
        const val TAG_RULE_FILE_NAME = "tag_rules.json"
        // Companion-level, so revisions and cache entries are shared by every instance in the
        // process. Revision keys hold pack and id but not the root.
        private val officialRevisions = ConcurrentHashMap<String, AtomicLong>()
        private val officialCache = ConcurrentHashMap<OfficialCacheKey, CachedOfficialAction>()

        // Returns 0 for an action that has never been marked, and normalizes packId itself.
        fun officialRevision(packId: String, id: String): Long =
            officialRevisions[revisionKey(LocalPackRoots.safePackId(packId), id)]?.get() ?: 0L

        // Clears cached entries for every root and pack.
        fun invalidateOfficialCache() {
            officialCache.clear()
        }

        // packId arrives already normalized. The counter is bumped before eviction, so a
        // concurrent read that misses the eviction still sees a changed revision on its next call.
        private fun markOfficialChange(packId: String, id: String) {
            officialRevisions.computeIfAbsent(revisionKey(packId, id)) { AtomicLong() }
                .incrementAndGet()
            val root = LocalPackRoots.root()
            officialCache.keys.removeIf { key ->
                key.root == root && key.packId == packId && key.actionId == id
            }
        }

        // The NUL separator keeps pairs like ("a", "b-c") and ("a-b", "c") from producing the same
        // key.
        private fun revisionKey(packId: String, id: String): String =
            "$packId\u0000$id"
    }
}
