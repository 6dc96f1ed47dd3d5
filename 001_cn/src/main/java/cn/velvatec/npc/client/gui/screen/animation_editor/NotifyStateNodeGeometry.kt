package cn.velvatec.npc.client.gui.screen.animation_editor

/** Notify-State 节点在时间轴中的命中 geometry。 */
data class NotifyStateNodeGeometry(
    val rect: Rect,
    val leftHandle: Rect,
    val rightHandle: Rect,
    val leftHandleVisible: Boolean,
    val rightHandleVisible: Boolean,
    val startX: Int,
    val endX: Int,
)
