/*
 * Holds one pack's scan result grouped by board. entries flattens all groups in map order, and
 * entries(board) returns an empty list for a board with no entry.
 */
package cn.velvatec.storage.pack

import cn.velvatec.storage.core.base.LocalStorageBoard

data class LocalPackScanResult(
    val pack: LocalPackInfo,
    val entriesByBoard: Map<LocalStorageBoard, List<LocalPackEntry>>,
) {
    val entries: List<LocalPackEntry>
        get() = entriesByBoard.values.flatten()

    fun entries(board: LocalStorageBoard): List<LocalPackEntry> = entriesByBoard[board].orEmpty()
}
