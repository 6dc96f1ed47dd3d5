/*
 * Computes the pixel rectangles of the animation editor's curve lane: whether the lane is shown,
 * where each curve's graph row sits, and where the row controls and range strip go. rowGeometry
 * does the core work, and graphRect, graphRects, compute and rangeRect all derive from it, so
 * changing its offsets moves every derived rect. Graphs take the timeline track's horizontal span,
 * clamped into the lane, so curve x positions line up with timeline times.
 */
package cn.velvatec.npc.client.gui.screen.animation_editor

internal object AnimationEditorCurveLaneLayout {
    const val MIN_GRAPH_HEIGHT = 20
    private const val GRAPH_GAP = 3

    fun laneRect(documentContent: Rect, open: Boolean): Rect? {
        if (!open) return null
        val lane = AnimationEditorTimelineLayout.rowsArea(documentContent)
        return lane.takeIf { it.width > 0 && it.height > 0 }
    }

    fun compute(rect: Rect, timelineTrackArea: Rect): CurveLaneGeometry {
        val graph = graphRect(rect, timelineTrackArea)
        // The same single-curve graph rect fills three slots of CurveLaneGeometry.
        return CurveLaneGeometry(rect, graph, graph, graph, rangeRect(rect, timelineTrackArea))
    }

    fun graphRect(rect: Rect, timelineTrackArea: Rect): Rect =
        graphRects(rect, timelineTrackArea, 1).first()

    fun graphRects(
        rect: Rect,
        timelineTrackArea: Rect,
        curveCount: Int,
        scroll: Int = 0,
    ): List<Rect> =
        rowGeometry(rect, timelineTrackArea, curveCount, scroll).graphs

    fun rowGeometry(
        rect: Rect,
        timelineTrackArea: Rect,
        curveCount: Int,
        requestedScroll: Int = 0,
    ): CurveLaneRowsGeometry {
        // x is clamped into the lane, and right is kept at least x + 1, so each graph is at least
        // 1 pixel wide even if the track area lies outside the lane.
        val x = timelineTrackArea.x.coerceIn(rect.x, (rect.right - 1).coerceAtLeast(rect.x))
        val right = timelineTrackArea.right.coerceIn(x + 1, rect.right.coerceAtLeast(x + 1))
        // 22 pixels are reserved above the rows and 24 below; height floors at 0.
        val top = rect.y + 22
        val bottomReserve = 24
        val height = (rect.height - 22 - bottomReserve).coerceAtLeast(0)
        val viewport = Rect(rect.x, top, rect.width, height)
        val rows = curveCount.coerceAtLeast(0)
        if (rows == 0) return CurveLaneRowsGeometry(viewport, emptyList(), 0, 0, 0)

        // Even split with 3-pixel gaps, e.g. height 100 and 3 rows gives (100 - 6) / 3 = 31 per
        // row, with no scrolling.
        val rawRow = ((height - GRAPH_GAP * (rows - 1)).coerceAtLeast(0) / rows)
        // Rows that would be too short switch the lane to a scrolling list of fixed-height rows.
        val scrolling = rawRow < MIN_GRAPH_HEIGHT
        val rowHeight = if (scrolling) MIN_GRAPH_HEIGHT.coerceAtMost(height.coerceAtLeast(1)) else rawRow
        // In scrolling mode, e.g. height 60 and 5 rows gives rowHeight 20, maxVisible (60 + 3) /
        // 23 = 2 and maxScroll 3.
        val maxVisible = if (scrolling) ((height + GRAPH_GAP) / (rowHeight + GRAPH_GAP)).coerceIn(1, rows) else rows
        val maxScroll = (rows - maxVisible).coerceAtLeast(0)
        val clampedScroll = requestedScroll.coerceIn(0, maxScroll)
        // Scrolling shifts every row up, so scrolled-off rows get y above top; the returned
        // viewport marks the visible band.
        val firstY = top - clampedScroll * (rowHeight + GRAPH_GAP)
        val graphs = (0 until rows).map { index ->
            Rect(x, firstY + index * (rowHeight + GRAPH_GAP), (right - x).coerceAtLeast(1), rowHeight)
        }
        return CurveLaneRowsGeometry(viewport, graphs, clampedScroll, maxVisible, maxScroll)
    }

    fun rowControls(
        labelX: Int,
        labelRight: Int,
        controlsWidth: Int,
    ): CurveRowControlsGeometry {
        // Controls are right-aligned to labelRight but never start left of labelX; the name width
        // leaves a 5-pixel gap before them.
        val startX = (labelRight - controlsWidth).coerceAtLeast(labelX)
        return CurveRowControlsGeometry(
            nameWidth = (startX - labelX - 5).coerceAtLeast(0),
            controlsX = startX,
        )
    }

    /**
     * Full controls are used only if they, the 5-pixel gap and the desired name width all fit;
     * otherwise the compact width is used.
     */
    fun controlWidthKeepingNameVisible(
        availableWidth: Int,
        fullControlsWidth: Int,
        compactControlsWidth: Int,
        desiredNameWidth: Int,
    ): Int =
        if (availableWidth >= fullControlsWidth + 5 + desiredNameWidth) fullControlsWidth else compactControlsWidth

    fun rangeRect(rect: Rect, timelineTrackArea: Rect): Rect {
        val graph = graphRect(rect, timelineTrackArea)
        // A 4-pixel strip placed 10 pixels above the lane bottom, inside the 24-pixel bottom
        // reserve, with the graphs' horizontal span.
        return Rect(graph.x, rect.bottom - 10, graph.width, 4)
    }
}
