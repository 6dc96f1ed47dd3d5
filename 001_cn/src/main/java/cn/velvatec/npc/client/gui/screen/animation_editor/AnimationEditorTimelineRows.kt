/*
 * Maps a list of timeline rows onto a scrollable window of fixed 18-pixel rows inside the rows
 * area that AnimationEditorTimelineLayout defines. window clamps the requested scroll and slices
 * out the rows that fit, keeping each row's absolute index and its y. rowAt rebuilds that same
 * window and converts a mouse y into the row under it, or null.
 */
package cn.velvatec.npc.client.gui.screen.animation_editor

internal object AnimationEditorTimelineRows {
  fun window(
    timelineRect: Rect,
    rows: List<AnimationEditorTimelineRow>,
    requestedScroll: Int
  ): TimelineRowWindow {
    val rowsArea = rowsArea(timelineRect)
    val visibleCapacity = visibleCapacity(timelineRect)
    val maxScroll = maxScroll(timelineRect, rows.size)
    // Scroll is clamped to 0..maxScroll; e.g. 30 rows with capacity 10 give maxScroll 20, so a
    // request of 25 shows rows 20 to 29.
    val scroll = requestedScroll.coerceIn(0, maxScroll)
    val visibleRows = rows
      .drop(scroll)
      .take(visibleCapacity)
      .mapIndexed { visibleIndex, row ->
        TimelineVisibleRow(
          row = row,
          rowIndex = scroll + visibleIndex,
          visibleIndex = visibleIndex,
          y = rowY(rowsArea, visibleIndex)
        )
      }
    return TimelineRowWindow(
      rowsArea = rowsArea,
      visibleCapacity = visibleCapacity,
      scroll = scroll,
      maxScroll = maxScroll,
      visibleRows = visibleRows
    )
  }

  fun rowAt(
    timelineRect: Rect,
    rows: List<AnimationEditorTimelineRow>,
    requestedScroll: Int,
    mouseY: Double
  ): TimelineVisibleRow? {
    val window = window(timelineRect, rows, requestedScroll)
    val relativeY = mouseY - window.rowsArea.y
    // Returns null above or below the rows area, and also past the last row when fewer rows than
    // the capacity are shown.
    if (relativeY !in 0.0..<window.rowsArea.height.toDouble()) return null
    val visibleIndex = (relativeY / 18.0).toInt()
    if (visibleIndex !in 0..<window.visibleCapacity) return null
    return window.visibleRows.getOrNull(visibleIndex)
  }

  fun maxScroll(timelineRect: Rect, rowCount: Int): Int =
    (rowCount - visibleCapacity(timelineRect)).coerceAtLeast(0)

  fun visibleCapacity(timelineRect: Rect): Int =
    AnimationEditorTimelineLayout.visibleRowCapacity(timelineRect)

  fun rowsArea(timelineRect: Rect): Rect =
    AnimationEditorTimelineLayout.rowsArea(timelineRect)

  fun rowY(rowsArea: Rect, visibleIndex: Int): Int =
    rowsArea.y + visibleIndex * 18
}
