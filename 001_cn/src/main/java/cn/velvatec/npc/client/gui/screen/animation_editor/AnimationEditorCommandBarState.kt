/*
 * The two values the command bar renderer reads: the name and the unsaved flag.
 */
package cn.velvatec.npc.client.gui.screen.animation_editor

internal data class AnimationEditorCommandBarState(
    val animationName: String,
    val dirty: Boolean
)
