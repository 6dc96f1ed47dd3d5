/*
 * Carries the selected node count that decides whether snap-to-frames is enabled.
 */
package cn.velvatec.npc.client.gui.screen.animation_editor

internal data class AnimationEditorNodeContextMenuState(
    val selectedCount: Int,
)
