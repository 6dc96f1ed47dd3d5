/*
 * Stores gameplay tag library assets for one local pack, with every write going to a draft that is
 * later committed to the official copy or discarded. Each library is stored as the slot tags.json
 * on the TAG board and is keyed by its ID. Every read decodes and trims the asset, and every write
 * validates it first. Writes and deletes also go through a reference check: a removed tag that no
 * other source defines and that actions, input mappings or weapon-type mappings still use blocks
 * the write. The AndCommit variants stage a draft, commit it, and discard the draft if any step
 * fails or returns a result that is not ok.
 */
package cn.velvatec.storage.tag

import cn.velvatec.action.tag.ActionTagReferenceIndex
import cn.velvatec.input.asset.InputMappingTagReferenceIndex
import cn.velvatec.storage.core.base.LocalStorageBoard
import cn.velvatec.storage.core.base.LocalStorageRef
import cn.velvatec.storage.core.sync.LocalStorageResult
import cn.velvatec.storage.pack.LocalPackIndex
import cn.velvatec.storage.pack.LocalPackRoots
import cn.velvatec.storage.pack.LocalPackStorage
import cn.velvatec.storage.pack.LocalPackStorageRegistry
import cn.velvatec.storage.weapon.WeaponTypeMappingTagReferenceIndex
import cn.velvatec.tag.asset.GameplayTagAssetValidator
import cn.velvatec.tag.asset.GameplayTagLibraryAsset
import cn.velvatec.tag.asset.GameplayTagLibraryCodec
import cn.velvatec.tag.asset.GameplayTagNameRules
import cn.velvatec.tag.registry.GameplayTagRegistry
import cn.velvatec.tag.registry.GameplayTagSource

import com.mojang.logging.LogUtils

/**
 * 草稿区的标记库存储门面。
 */
class GameplayTagAssetStorage(
    packId: String = "default",
    private val validator: GameplayTagAssetValidator = GameplayTagAssetValidator(),
    private val storage: LocalPackStorage = LocalPackStorageRegistry.storage(packId),
) {
    private val logger = LogUtils.getLogger()
    /**
     * The listing methods and the removal check use this cleaned ID, while the default storage is
     * looked up with the raw constructor argument.
     */
    val packId: String = LocalPackRoots.safePackId(packId)

    /**
     * Merges official entries with draft-board entries and keeps only tags.json slots, so an ID
     * that exists both as official and as draft is listed once.
     */
    fun listIds(): List<String> =
        (storage.scan(LocalStorageBoard.TAG) + LocalPackIndex.scanDraftBoard(packId, LocalStorageBoard.TAG))
            .filter { it.slot == FILE_NAME }
            .map { it.id }
            .distinct()
            .sorted()

    fun listOfficialIds(): List<String> =
        storage.scan(LocalStorageBoard.TAG)
            .filter { it.slot == FILE_NAME }
            .map { it.id }
            .distinct()
            .sorted()

    fun readOfficial(id: String): Result<GameplayTagLibraryAsset?> =
        read(storage.readOfficial(ref(id)), id)

    fun readDraft(id: String): Result<GameplayTagLibraryAsset?> =
        read(storage.readDraft(ref(id)), id)

    /**
     * The ID check compares the untrimmed asset ID with the given ID, before normalization.
     * Validation and the removal check then run on the trimmed asset, and nothing is written
     * unless both pass.
     */
    fun writeDraft(id: String, asset: GameplayTagLibraryAsset): Result<LocalStorageResult> = runCatching {
        require(asset.id == id) { "标签文件 ID 必须与保存 ID 一致。" }
        val normalized = normalize(asset)
        val validation = validator.validate(normalized)
        require(validation.valid) { validation.errors.joinToString("；") }
        requireRemovalAllowed(id, normalized)
        storage.writeDraft(ref(id), GameplayTagLibraryCodec.encode(normalized))
    }

    fun writeAndCommit(id: String, asset: GameplayTagLibraryAsset): Result<LocalStorageResult> =
        stageAndCommit(id) { writeDraft(id, asset).getOrThrow() }

    /**
     * A draft, if one exists, is decoded and validated again before the commit. With no draft,
     * storage.commitDraft is called directly.
     */
    fun commit(id: String): LocalStorageResult {
        storage.readDraft(ref(id))?.let { raw ->
            val asset = normalize(GameplayTagLibraryCodec.decode(raw).getOrThrow())
            require(asset.id == id) { "标签文件 ID 必须与保存 ID 一致。" }
            val validation = validator.validate(asset)
            require(validation.valid) { validation.errors.joinToString("；") }
        }
        return storage.commitDraft(ref(id))
    }

    fun discard(id: String): LocalStorageResult =
        storage.discardDraft(ref(id))

    fun delete(id: String): LocalStorageResult {
        // An asset holding only the ID has no tags and no redirects, so every tag the library now
        // defines is treated as removed.
        requireRemovalAllowed(id, GameplayTagLibraryAsset(id = id))
        return storage.delete(ref(id))
    }

    fun deleteAndCommit(id: String): LocalStorageResult =
        try {
            // The draft is discarded both when the delete throws and when the staged result is not
            // ok.
            finishStaged(id, delete(id))
        } catch (failure: Throwable) {
            runCatching { discard(id) }
            throw failure
        }

    fun copy(sourceId: String, destinationId: String): Result<LocalStorageResult> = runCatching {
        // Because listIds includes drafts, a destination that exists only as a draft is also
        // refused.
        require(sourceId != destinationId && destinationId !in listIds()) { "目标标签文件已经存在。" }
        // The draft takes precedence over the official copy as the source.
        val source = requireNotNull(readDraft(sourceId).getOrThrow() ?: readOfficial(sourceId).getOrThrow()) { "来源标签文件不存在。" }
        writeDraft(destinationId, source.copy(id = destinationId)).getOrThrow()
    }

    fun copyAndCommit(sourceId: String, destinationId: String): Result<LocalStorageResult> =
        stageAndCommit(destinationId) { copy(sourceId, destinationId).getOrThrow() }

    fun rename(sourceId: String, destinationId: String): Result<LocalStorageResult> = runCatching {
        require(sourceId != destinationId && destinationId !in listIds()) { "目标标签文件已经存在。" }
        val source = requireNotNull(readDraft(sourceId).getOrThrow() ?: readOfficial(sourceId).getOrThrow()) { "来源标签文件不存在。" }
        // The asset is validated under the destination ID before the move, so a refused one moves
        // nothing.
        val destination = normalize(source.copy(id = destinationId))
        val validation = validator.validate(destination)
        require(validation.valid) { validation.errors.joinToString("；") }
        val renamed = storage.rename(ref(sourceId), ref(destinationId))
        // A failed storage rename is returned as is, before the rewrite.
        if (!renamed.ok) return@runCatching renamed
        val rewritten = storage.writeDraft(ref(destinationId), GameplayTagLibraryCodec.encode(destination))
        // The renamed result is returned only if the ID rewrite also succeeds. Otherwise the
        // failed write result is returned, and the storage rename has already happened.
        if (rewritten.ok) renamed else rewritten
    }

    fun renameAndCommit(sourceId: String, destinationId: String): Result<LocalStorageResult> =
        stageAndCommit(destinationId) { rename(sourceId, destinationId).getOrThrow() }

    private fun read(raw: String?, expectedId: String): Result<GameplayTagLibraryAsset?> {
        if (raw == null) return Result.success(null)
        // Result.map rethrows exceptions from its transform, so an ID mismatch throws out of read
        // instead of coming back as a failed Result, while a decode failure is returned as a
        // failure.
        return GameplayTagLibraryCodec.decode(raw).map {
            val asset = normalize(it)
            require(asset.id == expectedId) { "标签文件 ID 与所在位置不一致。" }
            asset
        }
    }

    /**
     * Any commit result that is not ok, and any exception, leaves no draft behind. The discard is
     * best effort, and its own failure is swallowed.
     */
    private fun commitStaged(id: String): LocalStorageResult = try {
        val result = commit(id)
        if (!result.ok) {
            runCatching { discard(id) }
        }
        result
    } catch (failure: Throwable) {
        runCatching { discard(id) }
        throw failure
    }

    private fun finishStaged(id: String, staged: LocalStorageResult): LocalStorageResult =
        if (staged.ok) {
            commitStaged(id)
        } else {
            runCatching { discard(id) }
            staged
        }

    /**
     * runCatching turns any exception from staging or committing into a failed Result, after the
     * draft has been discarded.
     */
    private fun stageAndCommit(
        id: String,
        stage: () -> LocalStorageResult,
    ): Result<LocalStorageResult> = runCatching {
        try {
            finishStaged(id, stage())
        } catch (failure: Throwable) {
            runCatching { discard(id) }
            throw failure
        }
    }

    /**
     * Trims the ID, the tag names, display names and descriptions, and the redirect endpoints.
     * Other fields are copied unchanged.
     */
    private fun normalize(asset: GameplayTagLibraryAsset): GameplayTagLibraryAsset =
        asset.copy(
            id = asset.id.trim(),
            tags = asset.tags.map {
                it.copy(
                    name = it.name.trim(),
                    displayName = it.displayName.trim(),
                    description = it.description.trim(),
                )
            },
            redirects = asset.redirects.map {
                it.copy(from = it.from.trim(), to = it.to.trim())
            },
        )

    /**
     * 拒绝移除仍被引用、且没有其他来源定义的标签。
     */
    private fun requireRemovalAllowed(id: String, next: GameplayTagLibraryAsset) {
        // Both the official and the draft versions count as existing, so a tag that exists only in
        // an uncommitted draft is still guarded.
        val existingNames = linkedSetOf<String>()
        readOfficial(id).getOrThrow()?.tags?.forEach { existingNames += GameplayTagNameRules.clean(it.name) }
        readDraft(id).getOrThrow()?.tags?.forEach { existingNames += GameplayTagNameRules.clean(it.name) }
        // A library that has no stored version yet cannot lose a tag.
        if (existingNames.isEmpty()) return
        val nextNames = next.tags.mapTo(linkedSetOf()) { GameplayTagNameRules.clean(it.name) }
        val redirects = next.redirects.associate { GameplayTagNameRules.clean(it.from) to GameplayTagNameRules.clean(it.to) }
        // Example: existing names {a, b}, next tags {c}, redirect a→c. Here a is kept through the
        // redirect and only b counts as removed.
        val removed = existingNames
            .filterTo(linkedSetOf()) { name -> name !in nextNames && !redirectsToExisting(name, redirects, nextNames) }
        if (removed.isEmpty()) return

        // The check needs a registry reloaded without errors. Any registry error rejects the
        // write, even if nothing references the tags.
        val snapshot = GameplayTagRegistry.reloadFromLocalPacks()
        require(snapshot.errors.isEmpty()) { "标签注册表存在错误，无法检查删除引用。" }
        val source = GameplayTagSource(packId, id)
        // A tag counts as losing its last definition if the registry does not know it, or if this
        // pack and library is its only source.
        val losingLastDefinition = removed.filterTo(linkedSetOf()) { name ->
            val registered = snapshot.tags[GameplayTagRegistry.resolve(name)] ?: return@filterTo true
            (registered.sources - source).isEmpty()
        }
        if (losingLastDefinition.isEmpty()) {
            logger.info(
                "[GameplayTag] operation=remove_reference_check pack={} library={} removed={} last_definitions= decision=allow reason=other_source_exists",
                packId,
                id,
                removed.sorted().joinToString(","),
            )
            return
        }
        val actionScan = ActionTagReferenceIndex.find(losingLastDefinition)
        val inputScan = InputMappingTagReferenceIndex.find(losingLastDefinition)
        val weaponScan = WeaponTypeMappingTagReferenceIndex.find(losingLastDefinition)
        // One unsafe scan is enough to reject. Usages and errors from all three scans are merged
        // for the log and the message.
        val scanSafe = actionScan.safe && inputScan.safe && weaponScan.safe
        val scanUsages = actionScan.usages + inputScan.usages + weaponScan.usages
        val scanErrors = actionScan.errors + inputScan.errors + weaponScan.errors
        val message = "[GameplayTag] operation=remove_reference_check pack={} library={} removed={} last_definitions={} usages={} errors={} decision={}"
        val arguments = arrayOf(
            packId,
            id,
            removed.sorted().joinToString(","),
            losingLastDefinition.sorted().joinToString(","),
            scanUsages.sorted().joinToString(","),
            scanErrors.joinToString("|"),
            if (scanSafe) "allow" else "reject",
        )
        if (scanSafe) {
            logger.info(message, *arguments)
        } else {
            logger.warn(message, *arguments)
        }
        // The message shows at most three scan errors, or else at most five usages. It is empty
        // when a scan is unsafe but reported neither.
        require(scanSafe) {
            when {
                scanErrors.isNotEmpty() -> "无法检查标签引用：${scanErrors.take(3).joinToString("；")}"
                scanUsages.isNotEmpty() -> "标签仍被使用：${scanUsages.take(5).joinToString("、")}"
                else -> ""
            }
        }
    }

    /**
     * Follows the redirect chain from name and stops at the first name found in existing. Example:
     * with a→b, b→c and existing {c}, the chain gives a, then b, then c, so the result is true.
     * With the cycle a→b, b→a, the second visit to a ends the loop and returns false.
     */
    private fun redirectsToExisting(
        name: String,
        redirects: Map<String, String>,
        existing: Set<String>,
    ): Boolean {
        var cursor = name
        val visited = linkedSetOf<String>()
        while (visited.add(cursor)) {
            cursor = redirects[cursor] ?: return cursor in existing
            if (cursor in existing) return true
        }
        return false
    }

    /**
     * The ID is trimmed here, so refs for " x" and "x" point to the same stored file.
     */
    private fun ref(id: String): LocalStorageRef =
        LocalStorageRef(LocalStorageBoard.TAG, id.trim(), FILE_NAME)

    companion object {
        // The listing methods keep only scan entries whose slot equals this name.
        const val FILE_NAME = "tags.json"
        const val DEFAULT_LIBRARY_ID = "default"
    }
}
