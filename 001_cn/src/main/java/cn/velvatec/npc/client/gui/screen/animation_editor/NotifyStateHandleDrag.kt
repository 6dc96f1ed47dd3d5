package cn.velvatec.npc.client.gui.screen.animation_editor

import java.util.UUID

/** Notify-State 句柄拖动捕获：所属节点和正在拖动的边缘。 */
data class NotifyStateHandleDrag(
    val nodeGuid: UUID,
    val edge: NotifyStateHandleEdge,
)
