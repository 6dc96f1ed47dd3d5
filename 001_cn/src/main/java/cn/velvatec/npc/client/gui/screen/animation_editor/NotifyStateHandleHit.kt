package cn.velvatec.npc.client.gui.screen.animation_editor

import java.util.UUID

/** Notify-State window 端点句柄命中记录：节点、edge 和屏幕 rect。 */
data class NotifyStateHandleHit(
    val nodeGuid: UUID,
    val edge: NotifyStateHandleEdge,
    val rect: Rect,
)
