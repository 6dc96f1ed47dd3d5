/*
 * Computes the timeline's rectangles from its outer rect and an outliner width ratio. compute
 * splits the rect horizontally into outliner, splitter and track area. Vertically it gives an 18
 * px toolbar, a 33 px ruler, the rows area and a 14 px bottom strip. The toolbar and ruler span
 * only the track area, and the transport and range bar are derived from the toolbar and from the
 * bottom strip and track rows. outlinerRatioForDrag applies the same width bounds as
 * outlinerWidth, so a splitter drag gives a ratio that compute turns back into a width.
 */
package cn.velvatec.npc.client.gui.screen.animation_editor

import kotlin.math.roundToInt

internal object AnimationEditorTimelineLayout {
    fun compute(rect: Rect, outlinerRatio: Float): TimelineGeometry {
        val outlinerWidth = outlinerWidth(rect.width, outlinerRatio)
        val outliner = Rect(rect.x, rect.y, outlinerWidth, rect.height)
        // The splitter is 5 px wide unless less space remains after the outliner, and never
        // narrower than 1 px.
        val splitter = Rect(rect.x + outlinerWidth, rect.y, 5.coerceAtMost((rect.width - outlinerWidth).coerceAtLeast(1)), rect.height)
        val trackArea = Rect(splitter.right, rect.y, (rect.right - splitter.right).coerceAtLeast(1), rect.height)
        val rows = rowsArea(rect)
        val trackRows = Rect(trackArea.x, rows.y, trackArea.width, rows.height)
        val splitterVisual = Rect(splitter.x, rows.y, splitter.width, rows.height)
        val toolbar = Rect(trackArea.x, rect.y, trackArea.width, 18)
        val ruler = Rect(trackArea.x, toolbar.bottom, trackArea.width, 33)
        val bottom = bottomRect(rect)
        val transport = transportRect(toolbar)
        val rangeBar = rangeBar(bottom, trackRows)
        return TimelineGeometry(rect, outliner, splitter, splitterVisual, trackArea, toolbar, ruler, rows, trackRows, bottom, transport, rangeBar)
    }

    fun outlinerWidth(width: Int, ratio: Float): Int {
        // Timelines 80 px or narrower give half the width to the outliner and ignore the ratio.
        if (width <= 80) {
            return (width / 2).coerceAtLeast(1)
        }
        val track = 96
        val splitter = 5
        val maxOutliner = (width - track - splitter).coerceAtLeast(1)
        val minVisibleOutliner = 45.coerceAtMost(maxOutliner)
        val maxBound = 150.coerceAtMost(maxOutliner).coerceAtLeast(minVisibleOutliner)
        // The ratio is clamped to 0.045..0.15 and the width to 45..150 px, leaving at least 96 px
        // of track plus the 5 px splitter; e.g. width 1000 and ratio 0.2 give 0.15*1000 = 150.
        return (width * ratio.coerceIn(0.045f, 0.15f)).roundToInt().coerceIn(minVisibleOutliner, maxBound)
    }

    fun outlinerRatioForDrag(timeline: Rect, mouseX: Double): Float? {
        // Returns null when the timeline cannot hold the 96 px track and 5 px splitter.
        if (timeline.width <= 96 + 5) {
            return null
        }
        // The drag point sits in the middle of the splitter.
        val rawOutlinerWidth = (mouseX - timeline.x - 5 / 2.0).roundToInt()
        val maxOutliner = (timeline.width - 96 - 5).coerceAtLeast(1)
        val minVisibleOutliner = 45.coerceAtMost(maxOutliner)
        val maxBound = 150.coerceAtMost(maxOutliner).coerceAtLeast(minVisibleOutliner)
        val outlinerWidth = rawOutlinerWidth.coerceIn(minVisibleOutliner, maxBound)
        // E.g. width 1000 with the mouse 102.5 px in gives a raw width of 100, which is within
        // 45..150, so the ratio is 0.1.
        return (outlinerWidth.toFloat() / timeline.width).coerceIn(0.045f, 0.15f)
    }

    fun rowsArea(timelineRect: Rect): Rect {
        val toolbarHeight = 18
        val rulerHeight = 33
        val bottomHeight = 14
        // E.g. a 200 px tall timeline gives rows starting at y+51 that are 200-18-33-14 = 135 px
        // high.
        return Rect(
            timelineRect.x,
            timelineRect.y + toolbarHeight + rulerHeight,
            timelineRect.width,
            (timelineRect.height - toolbarHeight - rulerHeight - bottomHeight).coerceAtLeast(1)
        )
    }

    fun visibleRowCapacity(timelineRect: Rect): Int {
        // Rows are 18 px each, and at least one row is reported even when the area is smaller.
        return (rowsArea(timelineRect).height / 18).coerceAtLeast(1)
    }

    fun bottomRect(timelineRect: Rect): Rect {
        return Rect(timelineRect.x, timelineRect.bottom - 14, timelineRect.width, 14)
    }

    fun transportRect(toolbar: Rect): Rect {
        // About a third of the toolbar, clamped to 72..152 px and capped to leave 6 px each side;
        // e.g. a 300 px toolbar gives a centred 102 px transport.
        val width = (toolbar.width * 0.34f).roundToInt().coerceIn(72, 152).coerceAtMost((toolbar.width - 12).coerceAtLeast(1))
        return Rect(toolbar.x + (toolbar.width - width) / 2, toolbar.y + (toolbar.height - 14) / 2, width, 14)
    }

    fun rangeBar(bottom: Rect, trackRows: Rect): Rect {
        // Inset 8 px from each side of the track rows, placed 5 px below the top of the bottom
        // strip, 4 px tall.
        return Rect(trackRows.x + 8, bottom.y + 5, (trackRows.width - 16).coerceAtLeast(1), 4)
    }
}
