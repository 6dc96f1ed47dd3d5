/*
 * The flags the command menu factory receives when the menu opens.
 */
package cn.velvatec.npc.client.gui.screen.animation_editor

internal data class AnimationEditorCommandContextMenuState(
    val dirty: Boolean,
    val canUndo: Boolean,
    val canRedo: Boolean,
    val hasSelectedCurve: Boolean
)
