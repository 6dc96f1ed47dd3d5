/*
 * Immutable value holding an optional action id, two refs and optional JSON.
 */
package cn.velvatec.npc.client.gui.screen.animation_editor

data class AnimationEditorNotifyGraphCopy(
    val actionId: String?,
    val sourceRef: String,
    val targetRef: String,
    val sourceJson: String?,
)
