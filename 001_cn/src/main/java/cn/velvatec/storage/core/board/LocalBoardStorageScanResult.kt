package cn.velvatec.storage.core.board

import cn.velvatec.storage.core.base.LocalStorageBoard
import cn.velvatec.storage.core.base.LocalStorageRef

/** 一次看板扫描的结果：看板及其中找到的引用。 */
data class LocalBoardStorageScanResult(
    val board: LocalStorageBoard,
    val refs: List<LocalStorageRef>
)
