/*
 * Stores each action's notification subgraphs as JSON files on a pack's ACTION board, one file per
 * UUID graph reference under the action's notify directory. Drafts are created, normalized or
 * renamed to match the windows and markers of an ActionAsset. prepareCommit promotes those drafts
 * to official inside backend.mutateOfficial and snapshots the earlier content, so a failure can be
 * rolled back. finishCommit is the step after a successful prepare: it deletes official graphs
 * that are no longer referenced, drops leftover drafts, and removes the graphs of a rename source
 * recorded by rememberRename.
 */
package cn.velvatec.storage.action

import cn.velvatec.action.asset.ActionAsset
import cn.velvatec.action.authoring.ActionNotifyGraphTemplateFactory
import cn.velvatec.action.registry.ActionEntryKind
import cn.velvatec.action.window.ActionWindowTypeRegistry
import cn.velvatec.notification.authoring.NotificationGraphEntrySchema
import cn.velvatec.storage.core.action.LocalFileStore
import cn.velvatec.storage.core.base.LocalStorageBoard
import cn.velvatec.storage.core.base.LocalStorageFiles
import cn.velvatec.storage.core.base.LocalStorageRef
import cn.velvatec.storage.core.board.LocalBoardStorage
import cn.velvatec.storage.core.board.LocalBoardStorageBackend
import cn.velvatec.storage.pack.LocalPackAdapter
import cn.velvatec.storage.pack.LocalPackArchiveBackend
import cn.velvatec.storage.pack.LocalPackLayout
import cn.velvatec.storage.pack.LocalPackRoots
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.nio.file.Files
import java.nio.file.Path
import java.util.UUID
import java.util.stream.Collectors

/**
 * 以 ActionId + 通知子图引用保存 Action 的独立通知子图。
 */
class ActionNotifyGraphStorage(packId: String) {

    private val safePackId = LocalPackRoots.safePackId(packId)
    /**
     * These roots are only used to list graph files and to place the rename marker; graph reads
     * and writes go through boardStorage with a LocalStorageRef.
     */
    private val officialRoot = LocalPackLayout.officialRoot(safePackId, LocalStorageBoard.ACTION)
    private val draftRoot = LocalPackLayout.draftRoot(safePackId, LocalStorageBoard.ACTION)
    private val operationsRoot = LocalPackLayout.operationsRoot(safePackId, LocalStorageBoard.ACTION)
    private val fileStore = LocalFileStore(LocalPackRoots.root())
    /**
     * The same backend is given to boardStorage, and its mutateOfficial wraps every group of
     * official changes in this class.
     */
    private val backend: LocalBoardStorageBackend = LocalPackArchiveBackend(safePackId)
    private val boardStorage = LocalBoardStorage(
        fileStore,
        listOf(LocalPackAdapter(LocalStorageBoard.ACTION, safePackId)),
        backend
    )

    /**
     * Snapshot taken before promotion. officialBefore has the same keys as draftBefore, so only
     * refs that had a draft are covered; a null value means no official copy existed, and rollback
     * then deletes it.
     */
    data class PreparedCommit(
        val actionId: String,
        val officialBefore: Map<String, String?>,
        val draftBefore: Map<String, String>
    )

    fun readOfficial(actionId: String, graphRef: String): String? =
        boardStorage.readOfficial(ref(actionId, graphRef))

    fun readDraft(actionId: String, graphRef: String): String? =
        boardStorage.readDraft(ref(actionId, graphRef))

    fun writeDraft(actionId: String, graphRef: String, json: String) {
        // A blank text or any JSON value other than an object is rejected before storage is
        // touched; a failed write also throws, through require.
        validateJson(json)
        require(boardStorage.writeDraft(ref(actionId, graphRef), json).ok) { "通知子图草稿写入失败。" }
    }

    fun copyDraft(actionId: String, sourceRef: String, targetRef: String, displayName: String, sourceJson: String? = null) {
        // The source is taken from the explicit JSON, then the draft, then the official copy, and
        // finally a new template; whichever is used is then stamped for targetRef.
        val source = sourceJson
            ?: readDraft(actionId, sourceRef)
            ?: readOfficial(actionId, sourceRef)
            ?: ActionNotifyGraphTemplateFactory.create(actionId, sourceRef, displayName)
        writeDraft(actionId, targetRef, rewriteOwnership(source, actionId, targetRef, displayName))
    }

    fun ensureDrafts(actionId: String, asset: ActionAsset) {
        val entries = entries(asset)
        // toMap keeps the last name for a repeated ref, and markers come after windows in entries,
        // so a marker's name wins over a window's.
        val desired = entries.toMap()
        desired.forEach { (graphRef, displayName) ->
            val entryKind = entryKind(asset, graphRef)
            val existing = readDraft(actionId, graphRef) ?: readOfficial(actionId, graphRef)
            if (existing == null) {
                writeDraft(
                    actionId,
                    graphRef,
                    ActionNotifyGraphTemplateFactory.create(
                        actionId,
                        graphRef,
                        displayName,
                        entryKind,
                        windowTypeId(asset, graphRef)
                    )
                )
            } else {
                val normalized = NotificationGraphEntrySchema.normalize(existing, entryKind)
                // The draft is rewritten only when normalization changes the text, so an unchanged
                // official graph does not get a needless draft.
                if (normalized != existing) writeDraft(actionId, graphRef, normalized)
            }
        }
        // Drafts of refs that are no longer wanted are dropped here; their official copies stay
        // until finishCommit.
        discardUnreferencedDrafts(actionId, desired.keys)
    }

    fun syncRenamedDraftTitles(actionId: String, previous: ActionAsset?, current: ActionAsset) {
        if (previous == null) return
        val previousNames = entries(previous).toMap()
        entries(current).forEach { (graphRef, displayName) ->
            if (previousNames[graphRef] == displayName) return@forEach
            val raw = readDraft(actionId, graphRef) ?: readOfficial(actionId, graphRef) ?: return@forEach
            writeDraft(actionId, graphRef, rewriteOwnership(raw, actionId, graphRef, displayName));
        }
    }

    /** 在正式存储变更中提交通知子图草稿；失败时恢复到提交前的状态。 */
    fun prepareCommit(actionId: String, asset: ActionAsset): PreparedCommit {
        // ensureDrafts runs first, so each referenced graph has a draft or an official copy before
        // the snapshot is taken.
        ensureDrafts(actionId, asset)
        val refs = entries(asset).map { (graphRef, _) -> graphRef }.toSet()
        val draftBefore = refs.mapNotNull { graphRef -> readDraft(actionId, graphRef)?.let { graphRef to it } }.toMap()
        val officialBefore = draftBefore.keys.associateWith { graphRef -> readOfficial(actionId, graphRef) }
        val prepared = PreparedCommit(actionId, officialBefore, draftBefore)
        return backend.mutateOfficial {
            try {
                entries(asset).forEach { (graphRef, _) ->
                    val target = ref(actionId, graphRef)
                    // Refs with only an official copy are not committed but must still pass the
                    // officialExists check below.
                    if (boardStorage.status(target).status?.draftExists == true) {
                        require(boardStorage.commitDraft(target).ok) { "通知子图提交失败。" }
                    }
                    require(boardStorage.status(target).status?.officialExists == true) { "通知子图不存在。" }
                }
                prepared
            } catch (failure: Throwable) {
                // Official state and drafts are restored before the original error is rethrown to
                // the caller of mutateOfficial.
                rollbackPreparedInternal(prepared)
                throw failure
            }
        }
    }

    fun rollbackPrepared(prepared: PreparedCommit) {
        backend.mutateOfficial { rollbackPreparedInternal(prepared) }
    }

    private fun rollbackPreparedInternal(prepared: PreparedCommit) {
        prepared.officialBefore.forEach { (graphRef, content) ->
            val target = ref(prepared.actionId, graphRef)
            // A null snapshot means the graph was created by this commit. Deletion is staged with
            // delete and then made official with commitDraft, the same pair used by the other
            // delete paths.
            if (content == null) {
                if (boardStorage.status(target).status?.officialExists == true) {
                    require(boardStorage.delete(target).ok) { "通知子图回滚删除准备失败。" }
                    require(boardStorage.commitDraft(target).ok) { "通知子图回滚删除失败。" }
                }
            } else {
                require(boardStorage.writeDraft(target, content).ok) { "通知子图回滚草稿写入失败。" }
                require(boardStorage.commitDraft(target).ok) { "通知子图回滚失败。" }
            }
        }
        // Drafts are restored after the official content, because restoring official content
        // itself goes through writeDraft and commitDraft.
        prepared.draftBefore.forEach { (graphRef, content) ->
            require(boardStorage.writeDraft(ref(prepared.actionId, graphRef), content).ok) { "通知子图回滚草稿恢复失败。" }
        }
    }

    fun finishCommit(actionId: String, asset: ActionAsset) = backend.mutateOfficial {
        deleteUnreferenced(actionId, entries(asset).map { (graphRef, _) -> graphRef }.toSet())
        discardDrafts(actionId)
        // Reading the marker also clears it, and only a non-blank source ID leads to deleting that
        // ID's graphs.
        consumeRenameSource(actionId)?.let(::deleteAllInternal)
    }

    fun discard(actionId: String): Boolean {
        // Both discards run before the result is combined, so the rename marker is cleared even
        // when graph drafts changed.
        val graphs = discardDrafts(actionId)
        val rename = fileStore.discardDraft(renameFiles(actionId))
        return graphs || rename
    }

    fun deleteAll(actionId: String) = backend.mutateOfficial { deleteAllInternal(actionId) }

    private fun deleteAllInternal(actionId: String) {
        (graphRefs(notifyDirectory(officialRoot, actionId)) + graphRefs(notifyDirectory(draftRoot, actionId)))
            .forEach { graphRef ->
                val target = ref(actionId, graphRef)
                if (boardStorage.status(target).status?.officialExists == true) {
                    require(boardStorage.delete(target).ok) { "通知子图删除准备失败。" }
                    require(boardStorage.commitDraft(target).ok) { "通知子图删除失败。" }
                } else {
                    boardStorage.discardDraft(target)
                }
            }
        fileStore.discardDraft(renameFiles(actionId))
    }

    fun copyCurrent(sourceId: String, destinationId: String, asset: ActionAsset) {
        // Old destination drafts are cleared first, so only the asset's current entries remain as
        // drafts for the destination.
        discardDrafts(destinationId)
        entries(asset).forEach { (graphRef, displayName) ->
            val source = readDraft(sourceId, graphRef)
                ?: readOfficial(sourceId, graphRef)
                ?: ActionNotifyGraphTemplateFactory.create(
                    destinationId,
                    graphRef,
                    displayName,
                    entryKind(asset, graphRef),
                    windowTypeId(asset, graphRef)
                )
            writeDraft(destinationId, graphRef, rewriteOwnership(source, destinationId, graphRef, displayName))
        }
    }

    /** 记录改名来源 ID；提交完成时删除来源 ID 的通知子图。 */
    fun rememberRename(sourceId: String, destinationId: String) {
        // The normalized source ID is kept as draft text in the operations root until finishCommit
        // consumes it.
        fileStore.writeDraft(renameFiles(destinationId), safeActionId(sourceId))
    }

    private fun consumeRenameSource(destinationId: String): String? =
        renameFiles(destinationId).let { files ->
            fileStore.readDraft(files)?.trim()?.takeIf { it.isNotBlank() }.also { fileStore.discardDraft(files) }
        }

    private fun entries(asset: ActionAsset): List<Pair<String, String>> =
        asset.windows
            .filter { entry ->
                entry.notifyGraphRef.isNotBlank() &&
                    ActionWindowTypeRegistry.standard().supportsNotifyGraph(entry.typeId)
            }
            .map { entry -> entry.notifyGraphRef to entry.name } +
            asset.markers.filter { entry -> entry.notifyGraphRef.isNotBlank() }.map { entry -> entry.notifyGraphRef to entry.name }

    private fun entryKind(asset: ActionAsset, graphRef: String): ActionEntryKind =
        if (asset.markers.any { entry -> entry.notifyGraphRef == graphRef }) ActionEntryKind.MARKER
        else ActionEntryKind.WINDOW

    private fun windowTypeId(asset: ActionAsset, graphRef: String): String? =
        asset.windows.firstOrNull { entry -> entry.notifyGraphRef == graphRef }?.typeId

    private fun ref(actionId: String, graphRef: String): LocalStorageRef =
        LocalStorageRef(
            LocalStorageBoard.ACTION,
            "${safeActionId(actionId)}/$NOTIFY_DIRECTORY",
            "${safeGraphRef(graphRef)}.json"
        )

    private fun graphRefs(directory: Path): Set<String> {
        if (!Files.isDirectory(directory)) return emptySet()
        // use closes the directory stream; only the names of regular .json files are returned,
        // without the suffix.
        Files.list(directory).use { paths ->
            return paths
                .filter { Files.isRegularFile(it) && it.fileName.toString().endsWith(".json") }
                .map { it.fileName.toString().removeSuffix(".json") }
                .collect(Collectors.toSet())
        }
    }

    private fun deleteUnreferenced(actionId: String, desired: Set<String>) {
        // Asset refs are put into canonical UUID form before they are compared, because file names
        // are stored in that form; a ref that is not a UUID throws here.
        val canonical = desired.map { safeGraphRef(it) }.toSet()
        graphRefs(notifyDirectory(officialRoot, actionId)).filterNot(canonical::contains).forEach { graphRef ->
            val targetRef = ref(actionId, graphRef)
            require(boardStorage.delete(targetRef).ok) { "通知子图删除准备失败。" }
            require(boardStorage.commitDraft(targetRef).ok) { "通知子图删除失败。" }
        }
    }

    private fun discardUnreferencedDrafts(actionId: String, desired: Set<String>) {
        val canonical = desired.map { safeGraphRef(it) }.toSet()
        graphRefs(notifyDirectory(draftRoot, actionId)).filterNot(canonical::contains).forEach { graphRef ->
            boardStorage.discardDraft(ref(actionId, graphRef))
        }
    }

    private fun discardDrafts(actionId: String): Boolean {
        var changed = false
        graphRefs(notifyDirectory(draftRoot, actionId)).forEach { graphRef ->
            changed = boardStorage.discardDraft(ref(actionId, graphRef)).ok || changed
        }
        return changed
    }

    private fun notifyDirectory(root: Path, actionId: String): Path =
        root.resolve(safeActionId(actionId)).resolve(NOTIFY_DIRECTORY).normalize().also {
            // resolve and normalize could still leave the root; this check stops an ID from
            // addressing files outside it.
            require(it.startsWith(root)) { "Action 路径越界。" }
        }

    private fun renameFiles(actionId: String): LocalStorageFiles {
        // normalize before startsWith, the same containment check as notifyDirectory, applied to
        // the operations root.
        val directory = operationsRoot.resolve(safeActionId(actionId)).normalize()
        require(directory.startsWith(operationsRoot)) { "Action 操作路径越界。" }
        return LocalStorageFiles(
            directory.resolve("$RENAME_MARKER.official"),
            directory.resolve(RENAME_MARKER),
            journal = operationsRoot.resolve("operations.jsonl"),
            label = "$safePackId:ACTION:${safeActionId(actionId)}:$RENAME_MARKER"
        )
    }

    private fun safeActionId(raw: String): String {
        // Backslashes count as separators, and blank segments are dropped. For example, "/a\..\b"
        // gives the segments a, .. and b and is rejected.
        val segments = raw.replace('\\', '/').trim('/').split('/')
            .map(String::trim).filter(String::isNotBlank)
        require(segments.isNotEmpty() && segments.none { it == "." || it == ".." }) { "Action ID 无效。" }
        return segments.joinToString("/")
    }

    /**
     * UUID.toString writes lower-case hex, so refs that differ only in case or surrounding spaces
     * map to the same file; a value that is not a UUID throws IllegalArgumentException.
     */
    private fun safeGraphRef(raw: String): String = UUID.fromString(raw.trim()).toString()

    private fun validateJson(raw: String) {
        require(raw.isNotBlank() && JsonParser.parseString(raw).isJsonObject) { "通知子图内容无效。" }
    }

    private fun rewriteOwnership(raw: String, actionId: String, graphRef: String, displayName: String): String {
        val root = JsonParser.parseString(raw).asJsonObject
        // A missing metadata object is created and attached to the root, so the properties below
        // always have a place to go.
        val metadata = root.getAsJsonObject("metadata") ?: JsonObject().also { root.add("metadata", it) }
        // Notification library links are removed, so the copy belongs only to this action and ref.
        metadata.remove("notification_library_id")
        metadata.remove("notification_library_lifecycle_version")
        metadata.addProperty("title", displayName.ifBlank { "通知" })
        metadata.addProperty("action_id", actionId)
        metadata.addProperty("action_notify_graph", graphRef)
        // An existing lifecycle version is kept; only a graph without one gets 1.
        if (!metadata.has("action_notify_lifecycle_version")) {
            metadata.addProperty("action_notify_lifecycle_version", 1)
        }
        return root.toString()
    }

    private companion object {
        /**
         * Each action's graph files sit under this directory name, and the rename marker files are
         * named after RENAME_MARKER.
         */
        const val NOTIFY_DIRECTORY = "notify"
        const val RENAME_MARKER = "notify.rename-source"
    }
}
