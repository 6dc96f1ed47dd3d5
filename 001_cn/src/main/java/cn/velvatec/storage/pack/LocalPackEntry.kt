/*
 * One item file inside a pack. readBytes resolves entryPath against the session's pack root and
 * rejects any path that leads outside it.
 */
package cn.velvatec.storage.pack

import cn.velvatec.storage.core.base.LocalStorageBoard
import cn.velvatec.storage.core.base.LocalStorageRef

import java.nio.file.Files

data class LocalPackEntry(
    val packId: String,
    val board: LocalStorageBoard,
    val itemId: String,
    val fileName: String,
    val entryPath: String,
    val container: LocalPackContainerRef? = null,
) {
    fun toStorageRef(): LocalStorageRef = LocalStorageRef(board, itemId, fileName)

    fun readBytes(): ByteArray = LocalPackAccess.read(packId) { session ->
        val target = session.packRoot.resolve(entryPath).normalize()
        require(target.startsWith(session.packRoot)) {
            "Local pack entry escapes its container: $entryPath"
        }
        Files.readAllBytes(target)
    } ?: error("Local pack container no longer exists: $packId")
}
