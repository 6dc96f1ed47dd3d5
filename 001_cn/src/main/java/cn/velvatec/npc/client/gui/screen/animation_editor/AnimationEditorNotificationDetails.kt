/*
 * Holds a notification item together with an AnimationEditorNotifyNode.
 */
package cn.velvatec.npc.client.gui.screen.animation_editor

internal data class AnimationEditorNotificationDetails(
    val item: AnimationEditorNotificationItem,
    val node: AnimationEditorNotifyNode,
)
