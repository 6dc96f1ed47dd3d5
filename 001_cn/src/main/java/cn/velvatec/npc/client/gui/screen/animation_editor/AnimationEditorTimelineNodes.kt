/*
 * Converts notify node times into pixel rectangles within a timeline track row via
 * AnimationEditorTimelineScale.timeToX, all 13 pixels tall. A null return means the node lies
 * entirely outside the track horizontally, so callers can skip drawing or hit-testing it;
 * instantProbeRect never clips.
 */
package cn.velvatec.npc.client.gui.screen.animation_editor

internal object AnimationEditorTimelineNodes {
  /**
   * Every node rectangle here sits 2 pixels below the row top.
   */
  fun nodeY(rowY: Int): Int = rowY + 2.coerceAtLeast(0)

  fun intersectsView(node: AnimationEditorNotifyNode, viewStart: Float, viewEnd: Float): Boolean {
    val start = node.startTime
    // Only NOTIFY_STATE spans a duration; other types count as a point at startTime.
    val end = if (node.nodeType == AnimationEditorNodeType.NOTIFY_STATE) node.endTime else node.startTime
    // The 0.0001 slack keeps nodes lying on a view edge visible despite float rounding.
    return end >= viewStart - 0.0001f && start <= viewEnd + 0.0001f
  }

  fun syncMarkerRect(
    trackArea: Rect,
    rowY: Int,
    time: Float,
    viewStart: Float,
    viewEnd: Float
  ): Rect? {
    val x = AnimationEditorTimelineScale.timeToX(trackArea, viewStart, viewEnd, time)
    val rect = Rect(x - 5, nodeY(rowY), 11, 13)
    return rect.takeIf { it.right >= trackArea.x && it.x <= trackArea.right }
  }

  fun notifyStateGeometry(
    trackArea: Rect,
    rowY: Int,
    startTime: Float,
    endTime: Float,
    viewStart: Float,
    viewEnd: Float
  ): NotifyStateNodeGeometry? {
    val y = nodeY(rowY)
    val startX = AnimationEditorTimelineScale.timeToX(trackArea, viewStart, viewEnd, startTime)
    val endX = AnimationEditorTimelineScale.timeToX(trackArea, viewStart, viewEnd, endTime)
    // The body is clamped one pixel inside the track, but the handles use the unclamped startX and
    // endX; e.g. a track from 100 to 300 with startX 80 and endX 150 gives a body at 101 with
    // width 49.
    val visibleStart = startX.coerceAtLeast(trackArea.x + 1)
    val visibleEnd = endX.coerceAtMost(trackArea.right - 1)
    if (visibleEnd <= trackArea.x || visibleStart >= trackArea.right || visibleEnd <= visibleStart) return null
    val rect = Rect(visibleStart, y, (visibleEnd - visibleStart).coerceAtLeast(1), 13)
    // The visibility flags tell callers whether a handle of a partly scrolled-off state is still
    // on screen.
    val leftHandle = Rect(startX - 3, rect.y - 1, 8, rect.height + 2)
    val rightHandle = Rect(endX - 5, rect.y - 1, 8, rect.height + 2)
    return NotifyStateNodeGeometry(
      rect = rect,
      leftHandle = leftHandle,
      rightHandle = rightHandle,
      leftHandleVisible = leftHandle.right >= trackArea.x && leftHandle.x <= trackArea.right,
      rightHandleVisible = rightHandle.right >= trackArea.x && rightHandle.x <= trackArea.right,
      startX = startX,
      endX = endX
    )
  }

  fun instantProbeRect(
    trackArea: Rect,
    rowY: Int,
    time: Float,
    viewStart: Float,
    viewEnd: Float,
    persistentLabel: Boolean
  ): Rect {
    val x = AnimationEditorTimelineScale.timeToX(trackArea, viewStart, viewEnd, time)
    val probeWidth = if (persistentLabel) 72 else 24
    return Rect(x - 4, nodeY(rowY), probeWidth + 4, 13)
  }

  fun instantNotifyRect(
    trackArea: Rect,
    rowY: Int,
    time: Float,
    viewStart: Float,
    viewEnd: Float,
    labelWidth: Int
  ): Rect? {
    val x = AnimationEditorTimelineScale.timeToX(trackArea, viewStart, viewEnd, time)
    // Width is capped to the space from rect.x to the track's right edge; e.g. labelWidth 60, x
    // 280 and right 300 give width 23.
    val rect = Rect(x - 3, nodeY(rowY), labelWidth.coerceAtMost((trackArea.right - x + 3).coerceAtLeast(1)), 13)
    return rect.takeIf { it.right >= trackArea.x && it.x <= trackArea.right }
  }
}
