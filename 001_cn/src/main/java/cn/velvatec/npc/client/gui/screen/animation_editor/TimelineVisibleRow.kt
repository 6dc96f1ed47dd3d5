/*
 * Holds one timeline row with its row index, visible index and y position.
 */
package cn.velvatec.npc.client.gui.screen.animation_editor

internal data class TimelineVisibleRow(
    val row: AnimationEditorTimelineRow,
    val rowIndex: Int,
    val visibleIndex: Int,
    val y: Int,
)
