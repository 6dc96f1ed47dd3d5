/*
 * The values the command bar component reads: the shown name, the unsaved flag, and whether undo,
 * redo and a selected curve are available.
 */
package cn.velvatec.npc.client.gui.screen.animation_editor

internal data class AnimationEditorCommandBarComponentState(
    val animationName: String,
    val dirty: Boolean,
    val canUndo: Boolean,
    val canRedo: Boolean,
    val hasSelectedCurve: Boolean
)
