package cn.velvatec.npc.client.gui.screen.animation_editor

import java.util.UUID

/** 节点命中矩形快照：包含命中节点与其可交互区域。 */
data class NodeHitRect(
    val nodeGuid: UUID,
    val rect: Rect,
)
