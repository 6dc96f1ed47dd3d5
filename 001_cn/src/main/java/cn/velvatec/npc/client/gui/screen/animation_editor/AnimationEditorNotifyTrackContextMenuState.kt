/*
 * Records which notify track a context menu targets and whether it offers delete.
 */
package cn.velvatec.npc.client.gui.screen.animation_editor

internal data class AnimationEditorNotifyTrackContextMenuState(
    val track: Int,
    val canDelete: Boolean
)
