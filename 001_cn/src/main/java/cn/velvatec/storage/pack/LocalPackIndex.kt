/*
 * Lists and scans local packs through LocalPackAccess sessions, turning files under each board's
 * directory into sorted LocalPackEntry records. Each read runs a lambda over the session via
 * LocalPackAccess.read, and a null result from it becomes an empty result rather than an error.
 * scanEntries walks one directory tree, and entryFromFile derives each entry's item id, file name
 * and session-relative path from where the file sits under that root.
 */
package cn.velvatec.storage.pack

import cn.velvatec.storage.core.base.LocalStorageBoard
import cn.velvatec.storage.core.base.LocalStorageRef
import java.nio.file.Files
import java.nio.file.Path

object LocalPackIndex {
    fun listPacks(): List<LocalPackInfo> {
        // Candidates whose info cannot be read are dropped; ties on id are ordered by root folder
        // name, with a missing root sorting as an empty string, so first.
        return LocalPackAccess.listCandidateIds().mapNotNull { readPack(it) }.sortedWith(
            compareBy<LocalPackInfo> { it.id }.thenBy { it.root?.fileName?.toString() ?: "" },
        )
    }

    fun listPackIds(): List<String> = listPacks().map { it.id }

    fun readPack(packId: String): LocalPackInfo? {
        return LocalPackAccess.read(packId) { session -> LocalPackInfoCodec.read(session) }
    }

    fun scanPack(packId: String = "default"): LocalPackScanResult {
        val safeId = LocalPackRoots.safePackId(packId)
        return LocalPackAccess.read(safeId) { session ->
            val info = LocalPackInfoCodec.read(session) ?: LocalPackInfo(safeId, root = session.container.container, container = session.container)
            val entries = LocalStorageBoard.values().associateWith { board ->
                scanEntries(safeId, board, session.packRoot.resolve("files").resolve(LocalPackLayout.boardDirectory(board)), session.container)
            }
            LocalPackScanResult(info, entries)
        } ?: LocalPackScanResult(
            LocalPackInfo(id = safeId),
            LocalStorageBoard.values().associateWith { emptyList() },
        )
    }

    fun scanBoard(
        packId: String = "default",
        board: LocalStorageBoard,
    ): List<LocalStorageRef> =
        scanBoardEntries(packId, board).map { it.toStorageRef() }

    fun scanDraftBoard(
        packId: String = "default",
        board: LocalStorageBoard,
    ): List<LocalStorageRef> {
        return LocalPackAccess.read(packId) { session ->
            val root = session.draftsRoot.resolve(LocalPackLayout.boardDirectory(board))
            scanEntries(packId, board, root, session.container).map { it.toStorageRef() }
        } ?: emptyList()
    }

    fun scanBoardEntries(
        packId: String = "default",
        board: LocalStorageBoard,
    ): List<LocalPackEntry> {
        return LocalPackAccess.read(packId) { session ->
            scanEntries(packId, board, session.packRoot.resolve("files").resolve(LocalPackLayout.boardDirectory(board)), session.container)
        } ?: emptyList()
    }

    private fun scanEntries(
        packId: String,
        board: LocalStorageBoard,
        root: Path,
        container: LocalPackContainerRef? = null,
    ): List<LocalPackEntry> {
        // A missing or non-directory root yields no entries instead of letting Files.walk throw.
        if (!Files.isDirectory(root)) return emptyList()
        // use closes the walk stream; results are sorted by item id, then file name.
        return Files.walk(root).use { paths ->
            paths
                .filter { Files.isRegularFile(it) }
                .map { file -> entryFromFile(packId, board, root, file, container) }
                .toList()
                .sortedWith(compareBy<LocalPackEntry> { it.itemId }.thenBy { it.fileName })
        }
    }

    /**
     * A pack whose info fails to decode counts as absent here.
     */
    fun packExists(packId: String): Boolean = readPack(packId) != null

    private fun entryFromFile(
        packId: String,
        board: LocalStorageBoard,
        root: Path,
        file: Path,
        container: LocalPackContainerRef?,
    ): LocalPackEntry {
        val relative = root.relativize(file).toString().replace('\\', '/')
        val itemDir = relative.substringBeforeLast('/', "")
        // For "hero/idle.png" the item id is "hero"; for a top-level "logo.png" it falls back to
        // "logo".
        val itemId = if (itemDir.isNotBlank()) itemDir else relative.substringBeforeLast('.', relative)
        return LocalPackEntry(
            packId = LocalPackRoots.safePackId(packId),
            board = board,
            itemId = itemId,
            fileName = relative.substringAfterLast('/'),
            entryPath = sessionEntryPath(board, relative),
            container = container,
        )
    }

    /**
     * Blank segments are dropped, so a blank board directory gives "files/hero/idle.png" without a
     * double slash.
     */
    private fun sessionEntryPath(board: LocalStorageBoard, relative: String): String =
        listOf("files", LocalPackLayout.boardDirectory(board), relative)
            .filter { it.isNotBlank() }
            .joinToString("/")

}
