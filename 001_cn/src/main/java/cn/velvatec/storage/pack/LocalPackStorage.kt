/*
 * Gives one pack a single storage API by handing board operations to a LocalBoardStorage. Its file
 * store sits at the shared local root, and its adapters and archive backend are keyed by the
 * sanitized pack id. Every method except check and withOfficialTransaction calls ensurePack before
 * it delegates, so the pack exists first. withOfficialTransaction runs caller code inside
 * LocalPackAccess.mutate for this pack.
 */
package cn.velvatec.storage.pack

import cn.velvatec.storage.core.action.LocalFileStore
import cn.velvatec.storage.core.base.LocalStorageBoard
import cn.velvatec.storage.core.base.LocalStoragePrecheckResult
import cn.velvatec.storage.core.base.LocalStorageRef
import cn.velvatec.storage.core.board.LocalBoardStorage
import cn.velvatec.storage.core.sync.LocalStorageAction
import cn.velvatec.storage.core.sync.LocalStorageResult

class LocalPackStorage(
    val packId: String = "default",
) {
    /**
     * The raw packId stays public, but every lookup uses this sanitized form, so "a/b" and "b"
     * address the same pack.
     */
    private val safePackId: String = LocalPackRoots.safePackId(packId)

    /**
     * root() is read only once, at construction, so a later change to the system property does not
     * move this instance's file store.
     */
    private val boardStorage = LocalBoardStorage(
        fileStore = LocalFileStore(LocalPackRoots.root()),
        adapters = LocalPackAdapter.defaultAdapters(safePackId),
        backend = LocalPackArchiveBackend(safePackId),
    )

    /**
     * When the stored pack info can be read, its root and container are replaced with the current
     * physical path and container. Otherwise minimal info is returned, rooted at the path that
     * ensurePack produced.
     */
    fun ensurePack(): LocalPackInfo {
        val root = LocalPackRoots.ensurePack(safePackId)
        return LocalPackInfoCodec.read(root)?.copy(
            root = LocalPackRoots.physicalPackPath(safePackId),
            container = LocalPackRoots.container(safePackId),
        ) ?: LocalPackInfo(safePackId, root = root)
    }

    fun scanPack(): LocalPackScanResult {
        ensurePack()
        return LocalPackIndex.scanPack(safePackId)
    }

    fun scan(board: LocalStorageBoard): List<LocalStorageRef> {
        ensurePack()
        return boardStorage.scan(board).refs
    }

    fun status(ref: LocalStorageRef): LocalStorageResult {
        ensurePack()
        return boardStorage.status(ref)
    }

    fun check(ref: LocalStorageRef, action: LocalStorageAction, destination: LocalStorageRef? = null): LocalStoragePrecheckResult {
        return boardStorage.check(ref, action, destination)
    }

    fun readOfficial(ref: LocalStorageRef): String? {
        ensurePack()
        return boardStorage.readOfficial(ref)
    }

    fun readDraft(ref: LocalStorageRef): String? {
        ensurePack()
        return boardStorage.readDraft(ref)
    }

    fun readOfficialBytes(ref: LocalStorageRef): Map<String, ByteArray?> {
        ensurePack()
        return boardStorage.readOfficialBytes(ref)
    }

    fun readDraftBytes(ref: LocalStorageRef): Map<String, ByteArray?> {
        ensurePack()
        return boardStorage.readDraftBytes(ref)
    }

    fun writeDraft(ref: LocalStorageRef, content: String): LocalStorageResult {
        ensurePack()
        return boardStorage.writeDraft(ref, content)
    }

    fun writeDraftFiles(
        ref: LocalStorageRef,
        contents: Map<String, String>,
    ): LocalStorageResult {
        ensurePack()
        return boardStorage.writeDraftFiles(ref, contents)
    }

    fun writeDraftBytes(
        ref: LocalStorageRef,
        contents: Map<String, ByteArray>,
    ): LocalStorageResult {
        ensurePack()
        return boardStorage.writeDraftBytes(ref, contents)
    }

    fun commitDraft(ref: LocalStorageRef): LocalStorageResult {
        ensurePack()
        return boardStorage.commitDraft(ref)
    }

    fun discardDraft(ref: LocalStorageRef): LocalStorageResult {
        ensurePack()
        return boardStorage.discardDraft(ref)
    }

    fun delete(ref: LocalStorageRef): LocalStorageResult {
        ensurePack()
        return boardStorage.delete(ref)
    }

    fun copy(source: LocalStorageRef, destination: LocalStorageRef): LocalStorageResult {
        ensurePack()
        return boardStorage.copy(source, destination)
    }

    fun rename(source: LocalStorageRef, destination: LocalStorageRef): LocalStorageResult {
        ensurePack()
        return boardStorage.rename(source, destination)
    }

    /**
     * Does not create the pack first, and returns whatever action returns from inside the mutate
     * block.
     */
    fun <T> withOfficialTransaction(action: () -> T): T {
        return LocalPackAccess.mutate(safePackId) { action() }
    }
}
