/*
 * Maps mouse and wheel input onto timeline regions. classify lays out the timeline through
 * AnimationEditorTimelineLayout and resolves the row window and hovered row through
 * AnimationEditorTimelineRows. classifyRegion then tests rectangles in priority order. The wheel
 * helpers report whether Ctrl+wheel over the tracks should zoom, which region the wheel is over,
 * and how many rows a wheel amount scrolls.
 */
package cn.velvatec.npc.client.gui.screen.animation_editor

import kotlin.math.abs
import kotlin.math.roundToInt

internal object AnimationEditorTimelineInput {
    fun shouldZoomTimeline(geometry: TimelineGeometry, mouseX: Double, mouseY: Double, controlDown: Boolean, scrollY: Double): Boolean {
        return controlDown && scrollY != 0.0 && geometry.trackArea.contains(mouseX, mouseY)
    }

    fun wheelRegion(geometry: TimelineGeometry, mouseX: Double, mouseY: Double): TimelineWheelRegion {
        return when {
            // The ruler is tested before the full bounds, so a point inside both reports
            // TIME_RULER.
            geometry.ruler.contains(mouseX, mouseY) -> TimelineWheelRegion.TIME_RULER
            geometry.bounds.contains(mouseX, mouseY) -> TimelineWheelRegion.TIMELINE_BODY
            else -> TimelineWheelRegion.OUTSIDE
        }
    }

    fun rowScrollDelta(scrollY: Double): Int {
        if (scrollY == 0.0) {
            return 0
        }
        // Three rows per wheel unit, rounded, at least one; positive scrollY gives a negative
        // delta, e.g. 1.0 gives -3 and -0.1 gives 1.
        val steps = (abs(scrollY) * 3.0).roundToInt().coerceAtLeast(1)
        return if (scrollY > 0.0) -steps else steps
    }

    fun classify(
        timelineRect: Rect,
        rows: List<AnimationEditorTimelineRow>,
        requestedScroll: Int,
        outlinerRatio: Float,
        mouseX: Double,
        mouseY: Double,
        includeBottomRange: Boolean,
        includeSplitter: Boolean
    ): TimelineHit {
        val geometry = AnimationEditorTimelineLayout.compute(timelineRect, outlinerRatio)
        val rowWindow = AnimationEditorTimelineRows.window(timelineRect, rows, requestedScroll)
        // Looks up the row with the window's resolved scroll rather than requestedScroll, so the
        // hit row matches the window returned with it.
        val row = AnimationEditorTimelineRows.rowAt(timelineRect, rows, rowWindow.scroll, mouseY)?.row
        return TimelineHit(
            geometry = geometry,
            rowWindow = rowWindow,
            region = classifyRegion(geometry, row, mouseX, mouseY, includeBottomRange, includeSplitter)
        )
    }

    fun bottomRangeHitRect(bar: Rect): Rect {
        // Grows the bar 6 px above and below, so a 4 px bar becomes a 16 px tall hit target.
        return Rect(bar.x, bar.y - 6, bar.width, bar.height + 12)
    }

    private fun classifyRegion(
        geometry: TimelineGeometry,
        row: AnimationEditorTimelineRow?,
        mouseX: Double,
        mouseY: Double,
        includeBottomRange: Boolean,
        includeSplitter: Boolean
    ): TimelineHitRegion {
        // Order sets priority: range bar, then splitter, then outliner, then track area; the first
        // containing rectangle wins, and the row passed to Outliner or Track may be null.
        if (includeBottomRange) {
            val hit = bottomRangeHitRect(geometry.rangeBar)
            if (hit.contains(mouseX, mouseY)) {
                return TimelineHitRegion.BottomRange(geometry.rangeBar, hit)
            }
        }
        if (includeSplitter && geometry.splitterVisual.contains(mouseX, mouseY)) {
            return TimelineHitRegion.Splitter(geometry.splitterVisual)
        }
        if (geometry.outliner.contains(mouseX, mouseY)) {
            return TimelineHitRegion.Outliner(row)
        }
        if (geometry.trackArea.contains(mouseX, mouseY)) {
            return TimelineHitRegion.Track(row)
        }
        return TimelineHitRegion.Outside
    }
}
