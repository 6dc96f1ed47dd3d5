/*
 * Scrollbar track and thumb rectangles plus the first and last visible indexes.
 */
package cn.velvatec.npc.client.gui.screen.animation_editor

internal data class TimelineScrollbarGeometry(
    val track: Rect,
    val thumb: Rect,
    val firstVisible: Int,
    val lastVisible: Int,
)
