/*
 * Per-board settings for a pack, holding an enabled flag and a display name. defaults() returns a
 * map covering every board, each one enabled and named by defaultFor.
 */
package cn.velvatec.storage.pack

import cn.velvatec.storage.core.base.LocalStorageBoard

data class LocalPackBoardInfo(
    val enabled: Boolean = true,
    val displayName: String = "",
) {
    companion object {
        fun defaults(): Map<LocalStorageBoard, LocalPackBoardInfo> = LocalStorageBoard.values()
            .associateWith(::defaultFor)

        fun defaultFor(board: LocalStorageBoard): LocalPackBoardInfo = LocalPackBoardInfo(
            displayName = when (board) {
                LocalStorageBoard.NPC -> "NPC"
                LocalStorageBoard.STATE_TREE -> "状态树"
                LocalStorageBoard.ANIMATION_GRAPH -> "动画蓝图"
                LocalStorageBoard.ACTION -> "动作"
                LocalStorageBoard.NOTIFICATION -> "通知"
                LocalStorageBoard.TAG -> "标签"
                LocalStorageBoard.INPUT_MAPPING -> "按键映射"
                LocalStorageBoard.RESOURCE -> "资源"
                LocalStorageBoard.OTHERS -> "其他"
            }
        )
    }
}
