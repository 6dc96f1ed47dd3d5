/*
 * Identifies one action in the editor's browser by its id alone.
 */
package cn.velvatec.npc.client.gui.screen.animation_editor

data class AnimationEditorActionItem(
    val id: String,
)
