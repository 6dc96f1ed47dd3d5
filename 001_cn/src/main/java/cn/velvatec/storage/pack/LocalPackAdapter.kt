/*
 * Resolves one storage board's item references to files inside a named pack, and lists that
 * board's items from the pack index. defaultAdapters builds one adapter per board, using a
 * dedicated notification adapter for NOTIFICATION.
 */
package cn.velvatec.storage.pack

import cn.velvatec.storage.core.base.LocalStorageBoard
import cn.velvatec.storage.core.base.LocalStorageFiles
import cn.velvatec.storage.core.base.LocalStorageRef
import cn.velvatec.storage.core.board.LocalBoardStorageAdapter

class LocalPackAdapter(
    override val board: LocalStorageBoard,
    private val packId: String = "default",
) : LocalBoardStorageAdapter {
    override fun files(ref: LocalStorageRef): LocalStorageFiles {
        // Throws IllegalArgumentException for a ref from another board, so an adapter never
        // resolves paths for a board it was not built for.
        require(ref.board == board) { "Local pack adapter board mismatch." }
        return LocalPackLayout.files(packId, board, ref.id, ref.slot)
    }

    override fun scan(): List<LocalStorageRef> = LocalPackIndex.scanBoard(packId, board)

    companion object {
        fun defaultAdapters(packId: String = "default"): List<LocalBoardStorageAdapter> =
            LocalStorageBoard.values().map { board ->
                if (board == LocalStorageBoard.NOTIFICATION) {
                    LocalPackNotificationAdapter(packId)
                } else {
                    LocalPackAdapter(board, packId)
                }
            }
    }
}
