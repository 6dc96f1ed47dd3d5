package cn.velvatec.npc.client.gui.screen.animation_editor

/** Notification 窗口的放置位置：时间与 track 索引。 */
data class NotificationWindowDrop(
    val time: Float,
    val trackIndex: Int,
)
