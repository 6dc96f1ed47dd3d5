/*
 * Immutable record of a timeline context menu's time, track index, snap flags, time display format
 * and three nullable paste strings; actionOpen defaults to false.
 */
package cn.velvatec.npc.client.gui.screen.animation_editor

data class AnimationEditorTimelineContextMenuState(
    val time: Float,
    val track: Int,
    val snapToFrames: Boolean,
    val snapToNotifies: Boolean,
    val timeDisplayFormat: AnimationEditorTimeDisplayFormat,
    val pasteDisabled: String?,
    val pasteAbsoluteDisabled: String?,
    val pasteOriginalDisabled: String?,
    val actionOpen: Boolean = false,
)
