/*
 * Keeps one pack's notification library on local disk, where each entry is an asset file plus a
 * graph file whenever its kind or window type saves one. Public methods turn the caller's id into
 * a source/kind location and check the authoring policy before any change. Every write passes
 * through writeDraftInternal, which validates the asset and normalizes the graph, stamping the
 * entry id into it, before saving to the draft layer; commit then promotes that draft to the
 * official layer. Listing first runs ensureLayoutAndMigrate, which builds the directory skeleton,
 * moves unlocated legacy ids into the custom source and, for the default pack only, installs
 * built-in window templates once each, tracked by marker files. Copy and rename rewrite the
 * destination draft afterwards so the graph names its new owner.
 */
package cn.velvatec.storage.notification

import cn.velvatec.action.registry.ActionEntryKind
import cn.velvatec.action.registry.ActionTypeRegistry
import cn.velvatec.action.window.ActionWindowTypeRegistry
import cn.velvatec.notification.asset.NotificationLibraryAsset
import cn.velvatec.notification.asset.NotificationLibraryAssetCodec
import cn.velvatec.notification.asset.NotificationLibraryAssetValidator
import cn.velvatec.notification.asset.NotificationLibraryAuthoringPolicy
import cn.velvatec.notification.asset.NotificationLibraryEntry
import cn.velvatec.notification.asset.NotificationLibraryKind
import cn.velvatec.notification.asset.NotificationLibraryLocation
import cn.velvatec.notification.asset.NotificationLibrarySource
import cn.velvatec.notification.authoring.NotificationGraphEntrySchema
import cn.velvatec.notification.authoring.NotificationLibraryGraphTemplateFactory
import cn.velvatec.storage.core.base.LocalStorageBoard
import cn.velvatec.storage.core.base.LocalStorageFiles
import cn.velvatec.storage.core.base.LocalStorageRef
import cn.velvatec.storage.core.board.LocalBoardStorageBackend
import cn.velvatec.storage.core.sync.LocalStorageResult
import cn.velvatec.storage.pack.LocalPackArchiveBackend
import cn.velvatec.storage.pack.LocalPackIndex
import cn.velvatec.storage.pack.LocalPackLayout
import cn.velvatec.storage.pack.LocalPackNotificationAdapter
import cn.velvatec.storage.pack.LocalPackRoots
import cn.velvatec.storage.pack.LocalPackStorage
import cn.velvatec.storage.pack.LocalPackStorageRegistry
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.nio.charset.StandardCharsets
import java.nio.file.Files
import java.nio.file.Path

/** notification board 的本地读写：每条通知由 asset 文件和可选的 graph 文件组成。 */
class NotificationLibraryStorage(
    packId: String = "default",
    private val storage: LocalPackStorage = LocalPackStorageRegistry.storage(packId),
    private val windowTypes: ActionWindowTypeRegistry = ActionWindowTypeRegistry.standard(),
) {
    /**
     * Normalized once here, so the default-pack check in installMissingDefaultTemplates compares
     * two values built by the same safePackId call.
     */
    private val safePackId = LocalPackRoots.safePackId(packId)
    /**
     * Used only where official files are changed directly inside a mutateOfficial block, namely
     * the directory skeleton and legacy migration. Ordinary draft writes and commits go through
     * storage instead.
     */
    private val officialBackend: LocalBoardStorageBackend = LocalPackArchiveBackend(safePackId)
    /**
     * The action registry is extended with this instance's window types, so assets whose typeId is
     * one of those window types can pass validation.
     */
    private val validator = NotificationLibraryAssetValidator(
        ActionTypeRegistry.withWindows(windowTypes),
    )
    /**
     * Used only to serialize normalized graphs, so every graph written through this class is
     * stored pretty-printed.
     */
    private val gson: Gson = GsonBuilder().setPrettyPrinting().create()

    /**
     * Unlike listLocations, this throws on failure instead of returning a Result.
     */
    fun listIds(): List<String> = listLocations().getOrThrow().map(NotificationLibraryLocation::storageId)

    /**
     * Runs layout and migration before listing. Legacy ids that migration skipped because they
     * could not be read still appear here, mapped through legacyCustomWindow.
     */
    fun listLocations(): Result<List<NotificationLibraryLocation>> = runCatching {
        ensureLayoutAndMigrate().getOrThrow()
        rawListIds().map { id ->
            NotificationLibraryLocation.parse(id)
                ?: NotificationLibraryLocation.legacyCustomWindow(id)
        }
    }

    /**
     * The order matters. Directories must exist before migration and installs write into them, and
     * migration runs before template installation so that step sees the list of ids after
     * migration. An exception in any step stops the steps after it.
     */
    fun ensureLayoutAndMigrate(): Result<Unit> = runCatching {
        ensureCategoryDirectories()
        migrateLegacyEntries()
        installMissingDefaultTemplates()
    }

    /**
     * Does nothing for any pack other than the default one.
     */
    private fun installMissingDefaultTemplates() {
        if (safePackId != LocalPackRoots.safePackId("default")) return
        val markerRoot = LocalPackLayout.operationsRoot(safePackId, LocalStorageBoard.NOTIFICATION)
        // A single marker that covers the whole legacy default set, unlike the per-template
        // markers below.
        val legacyV1Marker = markerRoot.resolve("action_window_templates_v1.installed")
        val existingIds = rawListIds().toSet()
        // A per-template marker means the template was already handled, so it is skipped.
        // Otherwise the template is installed only when no v1 marker applies and no entry with its
        // storage id exists. Either way the marker is then written, so a user who deletes an
        // installed template does not get it back.
        windowTypes.defaultTemplates().forEach { definition ->
            val marker = markerRoot.resolve("action_window_template_${definition.localId}.installed")
            if (Files.exists(marker)) return@forEach
            val versionedV1Marker = markerRoot.resolve(
                "action_window_template_${definition.localId}_v1.installed",
            )
            val location = NotificationLibraryLocation(
                NotificationLibrarySource.DEFAULT,
                NotificationLibraryKind.WINDOW,
                definition.localId,
            )
            // A template counts as already handled under the v1 scheme if it has its own v1
            // marker, or if it belonged to the legacy default set and the set-wide marker exists.
            val hasV1Source = Files.exists(versionedV1Marker) ||
                (definition.includedInLegacyDefaultSet && Files.exists(legacyV1Marker))
            val canInstall = !hasV1Source && location.storageId !in existingIds
            if (canInstall) {
                val asset = NotificationLibraryAsset(
                    displayName = definition.displayName,
                    typeId = definition.id,
                    defaultDuration = definition.defaultDuration,
                    parameters = definition.defaultParameters(),
                )
                // The graph stays null for window types that do not support a notify graph.
                val graph = NotificationLibraryGraphTemplateFactory.create(
                    location.storageId,
                    definition.displayName,
                    windowTypeId = definition.id,
                ).takeIf { definition.supportsNotifyGraph }
                // A failed install throws out of the whole loop before this template's marker is
                // written, so the next call tries it again.
                installDefault(definition.localId, asset, graph, origin = "bootstrap").getOrThrow()
            }
            Files.createDirectories(marker.parent)
            // Only the file's existence is checked later; its content is the definition's full id
            // followed by a newline.
            Files.writeString(marker, "${definition.id}\n")
        }
    }

    /**
     * Writes straight into the DEFAULT source and skips the editability check that public writes
     * apply. It refuses when either layer already holds an entry. An existing entry that cannot be
     * read also makes it throw, through getOrThrow.
     */
    internal fun installDefault(
        localId: String,
        asset: NotificationLibraryAsset,
        graphJson: String? = null,
        origin: String = "manual",
    ): Result<NotificationLibraryLocation> = runCatching {
        ensureCategoryDirectories()
        val location = NotificationLibraryLocation(
            NotificationLibrarySource.DEFAULT,
            asset.kind,
            localId,
        )
        if (
            readDraft(location.storageId).getOrThrow() != null ||
            readOfficial(location.storageId).getOrThrow() != null
        ) {
            throw IllegalArgumentException("同一本地编号的默认通知已经存在。")
        }
        // If the draft write or the commit fails, the draft is discarded so no half-created
        // default is left behind. A failed cleanup is attached to the original failure as a
        // suppressed exception, and the original failure is rethrown.
        runCatching {
            writeDraftInternal(location.storageId, asset, graphJson).getOrThrow()
            val result = storage.commitDraft(ref(location.storageId))
            // A commit result that is not ok is turned into an exception, so the cleanup above
            // also runs in that case.
            if (!result.ok) throw IllegalArgumentException("默认通知保存失败。")
        }.onFailure { failure ->
            val cleanup = discardDraftForMaintenance(location.storageId)
            if (!cleanup.ok) {
                failure.addSuppressed(IllegalStateException("默认通知创建失败，草稿清理失败。"))
            }
            throw failure
        }
        location
    }.onFailure { failure ->
        NOTIFICATION_LIBRARY_LOGGER.error(
            "[ActionWindowTemplate] create_failed origin={} type={} local={} graph={}",
            origin,
            asset.typeId,
            localId,
            graphJson != null,
            failure,
        )
    }

    /**
     * Combines the storage scan with draft-index records whose slot matches the slot used by ref.
     * distinct drops ids found in both, and sorted gives migration and listing a stable order.
     */
    private fun rawListIds(): List<String> {
        val collection = storage.scan(LocalStorageBoard.NOTIFICATION)
        val draftLocal = LocalPackIndex.scanDraftBoard(
            safePackId,
            LocalStorageBoard.NOTIFICATION,
        ).filter { it.slot == "notification.json" }
        return (collection + draftLocal).map { it.id }.distinct().sorted()
    }

    /**
     * Returns null when the official layer has no files for the id. Otherwise the entry has been
     * validated by read, including the graph owner check.
     */
    fun readOfficial(id: String): Result<NotificationLibraryEntry?> {
        val storageId = canonicalId(id)
        return read(storage.readOfficialBytes(ref(storageId)), storageId)
    }

    fun readDraft(id: String): Result<NotificationLibraryEntry?> {
        val storageId = canonicalId(id)
        return read(storage.readDraftBytes(ref(storageId)), storageId)
    }

    fun status(id: String): LocalStorageResult = storage.status(ref(canonicalId(id)))

    /**
     * Any existing file in either layer blocks creation, even one that would not parse, because
     * only the raw bytes are checked.
     */
    fun createDraft(id: String, asset: NotificationLibraryAsset): Result<LocalStorageResult> = runCatching {
        val storageId = mutableCanonicalId(id)
        val target = ref(storageId)
        val alreadyExists = storage.readOfficialBytes(target).values.any { it != null } ||
            storage.readDraftBytes(target).values.any { it != null }
        if (alreadyExists) throw IllegalArgumentException("同名通知已经存在。")
        val graph = NotificationLibraryGraphTemplateFactory.create(
            storageId,
            asset.displayName,
            asset.kind,
            asset.typeId,
        ).takeIf { savesGraph(asset) }
        writeDraftInternal(storageId, asset, graph).getOrThrow()
    }

    /**
     * A null graphJson keeps the graph of the existing draft, then of the official entry, and only
     * then creates a fresh template; see writeDraftInternal.
     */
    fun writeDraft(id: String, asset: NotificationLibraryAsset, graphJson: String? = null): Result<LocalStorageResult> = runCatching {
        val storageId = mutableCanonicalId(id)
        writeDraftInternal(storageId, asset, graphJson).getOrThrow()
    }

    /**
     * This shared write path does no editability check of its own. Public callers check through
     * mutableCanonicalId, and installDefault and the copy or rename rebinding call it directly.
     */
    private fun writeDraftInternal(
        id: String,
        asset: NotificationLibraryAsset,
        graphJson: String? = null,
    ): Result<LocalStorageResult> = runCatching {
        validateAsset(asset)
        // parse returns null for legacy ids, so the check that directory kind matches asset kind
        // applies only to location ids.
        NotificationLibraryLocation.parse(id)
            ?.takeIf { it.kind != asset.kind }
            ?.let { throw IllegalArgumentException("通知目录类型和文件类型不一致。") }
        // Graph precedence: an explicit graphJson first, then the current draft graph, then the
        // official graph, then a new template. For example, writeDraft(id, asset) with an existing
        // official graph and no draft carries that official graph into the new draft.
        val graph = if (savesGraph(asset)) {
            graphJson
                ?: readDraft(id).getOrThrow()?.graphJson
                ?: readOfficial(id).getOrThrow()?.graphJson
                ?: NotificationLibraryGraphTemplateFactory.create(
                    id,
                    asset.displayName,
                    asset.kind,
                    asset.typeId,
                )
        } else {
            // A null or blank graph is accepted for types without a graph and is dropped; any
            // other graph is rejected.
            if (!graphJson.isNullOrBlank()) {
                throw IllegalArgumentException("当前窗口类型不支持通知子图。")
            }
            null
        }
        // The keys "asset" and "graph" are the same names that read looks up in the byte maps.
        val files = linkedMapOf(
            "asset" to NotificationLibraryAssetCodec.encode(asset),
        )
        graph?.let {
            // Normalization rewrites metadata.notification_library_id to this id. That is how a
            // graph that still carries another id, as after a copy, gets rebound.
            files["graph"] = normalizeAndValidateGraph(
                id,
                asset.displayName,
                asset.kind,
                it,
            )
        }
        storage.writeDraftFiles(ref(id), files)
    }

    /**
     * Replaces only the graph. The asset is taken from the draft, falling back to the official
     * entry, and the call fails when neither exists or the type saves no graph.
     */
    fun writeGraphDraft(id: String, graphJson: String): Result<LocalStorageResult> = runCatching {
        val storageId = mutableCanonicalId(id)
        val draft = read(storage.readDraftBytes(ref(storageId)), storageId).getOrThrow()
        val asset = draft?.asset
            ?: read(storage.readOfficialBytes(ref(storageId)), storageId).getOrThrow()?.asset
            ?: throw IllegalArgumentException("通知不存在。")
        if (!savesGraph(asset)) throw IllegalArgumentException("当前通知类型没有通知子图。")
        writeDraftInternal(storageId, asset, graphJson).getOrThrow()
    }

    /**
     * A draft that exists is fully validated before commit, and an invalid draft throws here
     * instead of producing a result. When there is no draft file at all, commitDraft alone decides
     * the outcome.
     */
    fun commit(id: String): LocalStorageResult {
        val storageId = mutableCanonicalId(id)
        val draft = storage.readDraftBytes(ref(storageId))
        if (draft.values.any { it != null }) {
            read(draft, storageId).getOrThrow()
        }
        return storage.commitDraft(ref(storageId))
    }

    /**
     * Read-only locations cannot be discarded through this method; discardDraftForMaintenance
     * below skips that check so installDefault can clean up its own failed defaults.
     */
    fun discard(id: String): LocalStorageResult =
        storage.discardDraft(ref(mutableCanonicalId(id)))

    internal fun discardDraftForMaintenance(id: String): LocalStorageResult =
        storage.discardDraft(ref(canonicalId(id)))

    fun delete(id: String): LocalStorageResult =
        storage.delete(ref(mutableCanonicalId(id)))

    /**
     * The source can be any readable location, including a default one, but the destination must
     * be in the custom source and keep the same kind. Whether the destination already exists is
     * left to storage.copy.
     */
    fun copy(sourceId: String, destinationId: String): LocalStorageResult {
        val source = locationOf(canonicalId(sourceId))
        val destination = locationOf(canonicalId(destinationId))
        if (destination.source != NotificationLibrarySource.CUSTOM) {
            throw IllegalArgumentException("通知副本必须保存在自定义目录。")
        }
        if (source.kind != destination.kind) {
            throw IllegalArgumentException("通知复制不能改变类型。")
        }
        val sourceStorageId = source.storageId
        val destinationStorageId = destination.storageId
        val result = storage.copy(ref(sourceStorageId), ref(destinationStorageId))
        // A failed copy is returned as-is and nothing is rebound.
        if (!result.ok) return result
        // 复制后的 graph 仍记录源编号：先跳过所有者校验读取草稿，再重写草稿以重新绑定所有者字段。
        runCatching {
            val copied = read(
                storage.readDraftBytes(ref(destinationStorageId)),
                destinationStorageId,
                validateOwner = false,
            ).getOrThrow()
                ?: throw IllegalArgumentException("复制后的通知草稿不存在。")
            writeDraftInternal(destinationStorageId, copied.asset, copied.graphJson).getOrThrow()
        }.onFailure { failure ->
            discardFailedDestination(destinationStorageId, failure)
        }
        // The copy's own result is returned, not the result of the rebinding write.
        return result
    }

    /**
     * Rename needs an editable source, the same source and kind on both sides, and an editable
     * destination.
     */
    fun rename(sourceId: String, destinationId: String): LocalStorageResult {
        val source = locationOf(canonicalId(sourceId))
        val destination = locationOf(canonicalId(destinationId))
        if (!NotificationLibraryAuthoringPolicy.canEdit(source.source, source.kind)) {
            throw IllegalArgumentException("默认通知不可重命名。")
        }
        if (source.source != destination.source) {
            throw IllegalArgumentException("通知重命名不能改变来源。")
        }
        if (source.kind != destination.kind) {
            throw IllegalArgumentException("通知重命名不能改变类型。")
        }
        if (!NotificationLibraryAuthoringPolicy.canEdit(
                destination.source,
                destination.kind,
            )
        ) {
            throw IllegalArgumentException("目标通知只读。")
        }
        return renameInternal(source.storageId, destination.storageId)
    }

    /**
     * Both ids are already validated locations here.
     */
    private fun renameInternal(
        sourceId: String,
        destinationId: String,
    ): LocalStorageResult {
        // A result that is not ok is returned without rebinding.
        val result = storage.rename(ref(sourceId), ref(destinationId))
        if (!result.ok) return result
        // 重命名同样保持草稿层语义；包内路径迁移完成后重新绑定 graph 的所有者字段。
        runCatching {
            val renamed = read(
                storage.readDraftBytes(ref(destinationId)),
                destinationId,
                validateOwner = false,
            ).getOrThrow()
                ?: throw IllegalArgumentException("重命名后的通知草稿不存在。")
            writeDraftInternal(destinationId, renamed.asset, renamed.graphJson).getOrThrow()
        }.onFailure { failure ->
            discardFailedDestination(destinationId, failure)
        }
        return result
    }

    /**
     * Always throws. A failure of the discard itself is attached to the original failure as a
     * suppressed exception.
     */
    private fun discardFailedDestination(destinationId: String, failure: Throwable): Nothing {
        runCatching { storage.discardDraft(ref(destinationId)) }
            .onFailure { cleanupFailure -> failure.addSuppressed(cleanupFailure) }
        throw failure
    }

    /**
     * Official directories are created inside a mutateOfficial block only when at least one is
     * missing, so a call with an intact layout opens no official mutation. Draft directories are
     * always ensured, and createDirectories accepts existing ones.
     */
    private fun ensureCategoryDirectories() {
        storage.ensurePack()
        val official = LocalPackLayout.officialRoot(
            safePackId,
            LocalStorageBoard.NOTIFICATION,
        )
        val draft = LocalPackLayout.draftRoot(
            safePackId,
            LocalStorageBoard.NOTIFICATION,
        )
        // One path pair for every combination of source and kind, so there are sources × kinds
        // relative directories, each source directoryName/kind serializedName.
        val requiredRelativeDirectories = NotificationLibrarySource.entries.flatMap { source ->
            NotificationLibraryKind.entries.map { kind ->
                source.directoryName to kind.serializedName
            }
        }
        if (requiredRelativeDirectories.any { (source, kind) ->
                !Files.isDirectory(official.resolve(source).resolve(kind))
            }
        ) {
            officialBackend.mutateOfficial {
                requiredRelativeDirectories.forEach { (source, kind) ->
                    Files.createDirectories(official.resolve(source).resolve(kind))
                }
            }
        }
        // 草稿层同样创建来源/类型目录骨架。
        requiredRelativeDirectories.forEach { (source, kind) ->
            Files.createDirectories(draft.resolve(source).resolve(kind))
        }
    }

    /**
     * Legacy ids are those that do not parse as a location. Each one moves to the CUSTOM source
     * under its asset's kind with the same local id. Ids whose official or draft files cannot be
     * read are skipped silently, while a kind mismatch or a taken destination throws and stops the
     * rest of the migration.
     */
    private fun migrateLegacyEntries() {
        val knownIds = rawListIds().toMutableSet()
        knownIds.filter { NotificationLibraryLocation.parse(it) == null }
            .sorted()
            .forEach { sourceId ->
                val officialResult = read(storage.readOfficialBytes(ref(sourceId)), sourceId)
                officialResult.onFailure { return@forEach }
                val official = officialResult.getOrThrow()
                val draftResult = read(storage.readDraftBytes(ref(sourceId)), sourceId)
                draftResult.onFailure { return@forEach }
                val draft = draftResult.getOrThrow()
                // The draft's kind wins when both layers exist, but the check below requires both
                // kinds to agree anyway.
                val current = draft ?: official ?: return@forEach
                if (official != null && draft != null && official.asset.kind != draft.asset.kind) {
                    throw IllegalArgumentException("旧通知的正式文件和草稿类型不一致：$sourceId")
                }
                val destination = NotificationLibraryLocation(
                    NotificationLibrarySource.CUSTOM,
                    current.asset.kind,
                    sourceId,
                ).storageId
                if (destination in knownIds) {
                    throw IllegalArgumentException("旧通知迁移目标已经存在：$destination")
                }
                migrateLegacyFiles(sourceId, destination)
                // The set is updated after each move, so a later legacy id that maps to the same
                // destination is caught by the collision check.
                knownIds.remove(sourceId)
                knownIds.add(destination)
            }
    }

    /**
     * Runs inside mutateOfficial because official files are moved.
     */
    private fun migrateLegacyFiles(sourceId: String, destinationId: String) {
        officialBackend.mutateOfficial {
            migrateLegacyFilesInTransaction(sourceId, destinationId)
        }
    }

    // 在 mutateOfficial 事务内移动旧通知文件；失败时删除已移动的文件并从快照恢复原文件。
    private fun migrateLegacyFilesInTransaction(sourceId: String, destinationId: String) {
        // For each ref the adapter gives named file sets, each with an official path and a draft
        // path, and an optional path for a pending operation.
        val files = LocalPackNotificationAdapter(safePackId)
        val sourceFiles = files.files(ref(sourceId))
        val destinationFiles = files.files(ref(destinationId))
        // An unfinished file operation on either side blocks the migration before anything is
        // moved.
        if (sourceFiles.operationDraft?.let(Files::exists) == true) {
            throw IllegalArgumentException("旧通知存在未完成的文件操作：$sourceId")
        }
        if (destinationFiles.operationDraft?.let(Files::exists) == true) {
            throw IllegalArgumentException("通知迁移目标存在未完成的文件操作：$destinationId")
        }
        val destinationByName = destinationFiles.fileSets.associateBy { it.name }
        // Each source file set must have a same-named set at the destination. Only source files
        // that exist are moved, and any destination file already present aborts the move.
        val moves = sourceFiles.fileSets.flatMap { source ->
            val destination = destinationByName[source.name]
                ?: throw IllegalArgumentException("通知迁移文件结构不一致。")
            listOf(
                source.official to destination.official,
                source.draft to destination.draft,
            ).filter { (sourcePath, destinationPath) ->
                if (!Files.exists(sourcePath)) return@filter false
                if (Files.exists(destinationPath)) {
                    throw IllegalArgumentException("通知迁移目标文件已经存在。")
                }
                true
            }
        }
        if (moves.isEmpty()) {
            throw IllegalArgumentException("旧通知没有可迁移文件：$sourceId")
        }
        // Source bytes are captured before moving so that a rollback can write them back.
        val snapshots = moves.associate { (sourcePath, _) ->
            sourcePath to Files.readAllBytes(sourcePath)
        }
        runCatching {
            moves.forEach { (sourcePath, destinationPath) ->
                Files.createDirectories(destinationPath.parent)
                Files.move(sourcePath, destinationPath)
            }
            // Both layers are rewritten so that each moved graph names destinationId as its owner.
            normalizeMigratedLayer(destinationFiles, destinationId, official = true)
            normalizeMigratedLayer(destinationFiles, destinationId, official = false)
            // Removes the old directories if the move left them empty.
            cleanupEmptyParents(sourceFiles.fileSets.flatMap { listOf(it.official.parent, it.draft.parent) })
        }.onFailure { failure ->
            moves.forEach { (_, destinationPath) ->
                runCatching { Files.deleteIfExists(destinationPath) }
                    .onFailure(failure::addSuppressed)
            }
            // Rollback: every moved file is deleted at the destination, every source is rewritten
            // from its snapshot, and empty destination directories are removed. Each step's own
            // failure is suppressed into the original, which is then rethrown.
            snapshots.forEach { (sourcePath, bytes) ->
                runCatching {
                    Files.createDirectories(sourcePath.parent)
                    Files.write(sourcePath, bytes)
                }.onFailure(failure::addSuppressed)
            }
            runCatching {
                cleanupEmptyParents(
                    destinationFiles.fileSets.flatMap { listOf(it.official.parent, it.draft.parent) },
                )
            }.onFailure(failure::addSuppressed)
            throw failure
        }
    }

    /**
     * A layer holding neither file is left alone, and a graph without its asset is an error. An
     * asset without a graph is accepted only when its type saves none. Only the graph is
     * rewritten; the asset is validated but not changed.
     */
    private fun normalizeMigratedLayer(
        files: LocalStorageFiles,
        destinationId: String,
        official: Boolean,
    ) {
        val assetSet = requireNotNull(files.fileSets.firstOrNull { it.name == "asset" })
        val graphSet = requireNotNull(files.fileSets.firstOrNull { it.name == "graph" })
        val assetPath = if (official) assetSet.official else assetSet.draft
        val graphPath = if (official) graphSet.official else graphSet.draft
        if (!Files.exists(assetPath) && !Files.exists(graphPath)) return
        // After migration a layer must hold its asset, and a graph whenever its type saves one.
        if (!Files.exists(assetPath)) {
            throw IllegalArgumentException("迁移后的通知文件不完整。")
        }
        val asset = NotificationLibraryAssetCodec.decode(
            Files.readString(assetPath, StandardCharsets.UTF_8),
        ).getOrThrow()
        validateAsset(asset)
        if (!Files.exists(graphPath)) {
            if (savesGraph(asset)) throw IllegalArgumentException("迁移后的通知文件不完整。")
            return
        }
        val normalized = normalizeAndValidateGraph(
            destinationId,
            asset.displayName,
            asset.kind,
            Files.readString(graphPath, StandardCharsets.UTF_8),
        )
        Files.writeString(graphPath, normalized, StandardCharsets.UTF_8)
    }

    /**
     * Walks upward from each start, deleting empty directories. It stops at a board root, outside
     * the roots, at a path that is not a directory, or at the first directory that is not empty.
     * This can also remove now-empty source or kind directories, which ensureCategoryDirectories
     * creates again on its next run.
     */
    private fun cleanupEmptyParents(starts: Iterable<Path>) {
        val roots = setOf(
            LocalPackLayout.officialRoot(safePackId, LocalStorageBoard.NOTIFICATION),
            LocalPackLayout.draftRoot(safePackId, LocalStorageBoard.NOTIFICATION),
        )
        starts.distinct().forEach { start ->
            var current = start
            while (current !in roots && roots.any(current::startsWith) && Files.isDirectory(current)) {
                // use closes the directory stream, and findAny only checks whether any entry
                // exists.
                val empty = Files.list(current).use { it.findAny().isEmpty }
                if (!empty) break
                Files.deleteIfExists(current)
                current = current.parent ?: break
            }
        }
    }

    /**
     * Ids that parse keep their storage form; any other id is treated as a legacy custom-window
     * local id.
     */
    private fun canonicalId(id: String): String =
        (NotificationLibraryLocation.parse(id)
            ?: NotificationLibraryLocation.legacyCustomWindow(id)).storageId

    /**
     * Gives the same id as canonicalId, but throws for locations that the authoring policy does
     * not allow editing.
     */
    private fun mutableCanonicalId(id: String): String {
        val storageId = canonicalId(id)
        val location = locationOf(storageId)
        if (!NotificationLibraryAuthoringPolicy.canEdit(
                location.source,
                location.kind,
            )
        ) {
            throw IllegalArgumentException("默认通知只读。")
        }
        return storageId
    }

    private fun locationOf(id: String) =
        NotificationLibraryLocation.parse(id)
            ?: throw IllegalArgumentException("通知目录分类无效。")

    /**
     * Returns null when neither file exists, and rejects a graph without an asset. The asset must
     * validate and match the directory kind. The graph is required when the type saves one and
     * forbidden otherwise. The entry carries the normalized graph, not the raw text, and
     * validateOwner=false skips only the owner id check.
     */
    private fun read(
        files: Map<String, ByteArray?>,
        id: String,
        validateOwner: Boolean = true,
    ): Result<NotificationLibraryEntry?> = runCatching {
        val assetJson = files["asset"]?.toString(StandardCharsets.UTF_8)
        val graphJson = files["graph"]?.toString(StandardCharsets.UTF_8)
        if (assetJson == null && graphJson == null) return@runCatching null
        if (assetJson == null) {
            throw IllegalArgumentException("通知文件不完整。")
        }
        val asset = NotificationLibraryAssetCodec.decode(assetJson).getOrThrow()
        validateAsset(asset)
        NotificationLibraryLocation.parse(id)
            ?.takeIf { it.kind != asset.kind }
            ?.let { throw IllegalArgumentException("通知目录类型和文件类型不一致。") }
        val graphAllowed = savesGraph(asset)
        val normalizedGraph = graphJson?.let {
            if (graphAllowed) NotificationGraphEntrySchema.normalize(it, asset.kind.entryKind()) else null
        }
        if (graphAllowed) {
            val graph = normalizedGraph ?: throw IllegalArgumentException("通知文件不完整。")
            if (validateOwner) {
                validateGraph(id, asset.kind, graph)
            } else {
                validateGraphRoot(parseGraph(graph), asset.kind)
            }
        } else if (graphJson != null) {
            throw IllegalArgumentException("当前窗口类型不应包含通知子图。")
        }
        NotificationLibraryEntry(asset, normalizedGraph)
    }

    /**
     * All validation errors are joined into one message.
     */
    private fun validateAsset(asset: NotificationLibraryAsset) {
        val result = validator.validate(asset)
        if (!result.valid) throw IllegalArgumentException(result.errors.joinToString("；"))
    }

    /**
     * metadata is replaced by a new object when it is missing or not an object. For example,
     * metadata {"action_id": …, "title": "Old"} for id X with displayName "New" becomes {"title":
     * "New", "notification_library_id": X, "notification_library_lifecycle_version": 1}.
     */
    private fun normalizeAndValidateGraph(
        id: String,
        displayName: String,
        kind: NotificationLibraryKind,
        graphJson: String,
    ): String {
        val root = NotificationGraphEntrySchema.normalize(parseGraph(graphJson), kind.entryKind())
        val metadata = root.get("metadata")
            ?.takeIf { it.isJsonObject }
            ?.asJsonObject
            ?: JsonObject().also { root.add("metadata", it) }
        metadata.run {
            remove("action_id")
            remove("action_notify_graph")
            remove("action_notify_lifecycle_version")
            addProperty("title", displayName)
            addProperty("notification_library_id", id)
            addProperty("notification_library_lifecycle_version", 1)
        }
        validateGraphRoot(root, kind)
        return gson.toJson(root)
    }

    /**
     * Missing metadata or a missing id gives a null owner, which never equals id and so fails the
     * check.
     */
    private fun validateGraph(id: String, kind: NotificationLibraryKind, graphJson: String) {
        val root = parseGraph(graphJson)
        validateGraphRoot(root, kind)
        val owner = root.getAsJsonObject("metadata")
            ?.get("notification_library_id")
            ?.asString
        if (owner != id) throw IllegalArgumentException("通知蓝图所有者不匹配。")
    }

    private fun parseGraph(graphJson: String): JsonObject {
        val root = JsonParser.parseString(graphJson)
        if (!root.isJsonObject) throw IllegalArgumentException("通知蓝图根结构无效。")
        return root.asJsonObject
    }

    /**
     * Collects the string "type" of every object in the execution array. The graph must contain
     * the entry node for its kind, must not contain the other kind's entry node, must have a
     * blueprint exit, and must have a ui object. For a WINDOW entry, the window entry type is
     * required and the marker entry type is forbidden.
     */
    private fun validateGraphRoot(root: JsonObject, kind: NotificationLibraryKind) {
        val execution = root.get("execution")
        if (execution == null || !execution.isJsonArray) {
            throw IllegalArgumentException("通知蓝图缺少执行节点。")
        }
        val types = execution.asJsonArray.mapNotNull { element ->
            element.takeIf(JsonElement::isJsonObject)
                ?.asJsonObject
                ?.get("type")
                ?.takeIf { it.isJsonPrimitive }
                ?.asString
        }
        val entryType = NotificationGraphEntrySchema.nodeType(kind.entryKind())
        val forbiddenEntry = NotificationGraphEntrySchema.nodeType(
            if (kind == NotificationLibraryKind.WINDOW) ActionEntryKind.MARKER else ActionEntryKind.WINDOW,
        )
        if (entryType !in types) throw IllegalArgumentException("通知蓝图缺少正确的入口。")
        if (forbiddenEntry in types) throw IllegalArgumentException("通知蓝图包含错误类型的入口。")
        if ("dbe_npc:blueprint_exit" !in types) {
            throw IllegalArgumentException("通知蓝图缺少蓝图出口。")
        }
        if (root.get("ui")?.isJsonObject != true) {
            throw IllegalArgumentException("通知蓝图界面结构无效。")
        }
    }

    /**
     * Every entry uses the slot "notification.json", the same slot rawListIds filters the draft
     * index on.
     */
    private fun ref(id: String) =
        LocalStorageRef(LocalStorageBoard.NOTIFICATION, id, "notification.json")

    /**
     * Markers always save a graph; windows save one only when the registry says their typeId
     * supports a notify graph.
     */
    private fun savesGraph(asset: NotificationLibraryAsset) =
        asset.kind == NotificationLibraryKind.MARKER ||
            windowTypes.supportsNotifyGraph(asset.typeId)

    /**
     * MARKER maps to the marker entry kind, and every other kind maps to the window entry kind.
     */
    private fun NotificationLibraryKind.entryKind() =
        if (this == NotificationLibraryKind.MARKER) ActionEntryKind.MARKER else ActionEntryKind.WINDOW
}
