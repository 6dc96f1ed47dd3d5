package cn.velvatec.npc.client.gui.screen.animation_editor

/** 通知导入结果：导入后的节点，以及导入时新创建的 Action id（没有则为 null）。 */
internal data class AnimationEditorActionNotificationImportResult(
    val node: AnimationEditorNotifyNode,
    val createdActionId: String?,
)
