/*
 * Maps curve samples to pixels inside a graph rect and back. valueRange picks a padded vertical
 * range, y and valueAt convert between value and pixel row with the same 2-pixel inset, and time
 * goes through the timeline scale so curve x matches the timeline. visibleLineSamples and
 * markerSamples choose which samples are drawn as the line and as markers. project turns samples
 * into clamped points, and isNearLine hit-tests the mouse against the polyline through those
 * points.
 */
package cn.velvatec.npc.client.gui.screen.animation_editor

import kotlin.math.abs
import kotlin.math.max
import kotlin.math.roundToInt

internal object AnimationEditorCurvePlot {
    fun valueRange(samples: List<AnimationEditorCurveSample>): CurveValueRange {
        // No samples gives a default range of -1 to 1.
        if (samples.isEmpty()) return CurveValueRange(-1F, 1F)
        val minValue = samples.minOf { it.value }
        val maxValue = samples.maxOf { it.value }
        // A flat curve gets padding of at least 1 or a quarter of its magnitude, e.g. all values 8
        // gives 6 to 10, so the range never collapses to zero width.
        if (abs(maxValue - minValue) <= 0.0001F) {
            val padding = max(1F, abs(minValue) * 0.25F)
            return CurveValueRange(minValue - padding, maxValue + padding)
        }
        // Otherwise 12% padding on each side, e.g. 0 to 10 gives -1.2 to 11.2.
        val padding = (maxValue - minValue) * 0.12F
        return CurveValueRange(minValue - padding, maxValue + padding)
    }

    fun timeToX(rect: Rect, viewStart: Float, viewEnd: Float, time: Float): Int =
        AnimationEditorTimelineScale.timeToX(rect, viewStart, viewEnd, time)

    fun y(rect: Rect, range: CurveValueRange, value: Float): Int {
        // Out-of-range values pin to the edges; ratio 0 draws at bottom - 2 and ratio 1 at bottom
        // - 2 - (height - 4), leaving a 2-pixel margin.
        val ratio = ((value - range.min) / range.span).coerceIn(0F, 1F)
        return rect.bottom - 2 - ((rect.height - 4).coerceAtLeast(1) * ratio).roundToInt()
    }

    /**
     * Inverse of y with the same inset; a mouse above or below the graph clamps to the range max
     * or min.
     */
    fun valueAt(rect: Rect, mouseY: Double, range: CurveValueRange): Float {
        val height = (rect.height - 4).coerceAtLeast(1)
        val ratio = (((rect.bottom - 2 - mouseY) / height).toFloat()).coerceIn(0F, 1F)
        return range.min + range.span * ratio
    }

    fun visibleLineSamples(
        samples: List<AnimationEditorCurveSample>,
        viewStart: Float,
        viewEnd: Float,
    ): List<AnimationEditorCurveSample> {
        // The nearest sample just outside each view edge is included so the line runs to the
        // edges; distinctBy keeps the first sample at each time.
        val ordered = samples.sortedBy { it.time }
        val before = ordered.lastOrNull { it.time < viewStart }
        val visible = ordered.filter { it.time in viewStart..viewEnd }
        val after = ordered.firstOrNull { it.time > viewEnd }
        return (listOfNotNull(before) + visible + listOfNotNull(after))
            .distinctBy { it.time }
            .sortedBy { it.time }
    }

    fun markerSamples(
        samples: List<AnimationEditorCurveSample>,
        rect: Rect,
        viewStart: Float,
        viewEnd: Float,
        scrubTime: Float,
        minPixelSpacing: Int,
        scrubToleranceSeconds: Float,
    ): List<AnimationEditorCurveSample> {
        val visible = samples
            .filter { it.time in viewStart..viewEnd }
            .sortedBy { it.time }
        // Two or fewer visible samples are all shown as markers.
        if (visible.size <= 2) return visible

        val kept = ArrayList<AnimationEditorCurveSample>()
        var lastX = Int.MIN_VALUE
        visible.forEachIndexed { index, sample ->
            val previous = visible.getOrNull(index - 1)
            val next = visible.getOrNull(index + 1)
            val x = timeToX(rect, viewStart, viewEnd, sample.time)
            val isEndpoint = index == 0 || index == visible.lastIndex
            val isScrubMarker = abs(sample.time - scrubTime) <= scrubToleranceSeconds
            val isExtremum = previous != null && next != null && isLocalExtremum(previous.value, sample.value, next.value)
            val hasRoom = x - lastX >= minPixelSpacing
            val hasSmallSpacingAtExtremum = x - lastX >= (minPixelSpacing / 2).coerceAtLeast(1)
            // Endpoints and samples near the scrub time are always kept. Others need
            // minPixelSpacing from the last kept marker, not the previous sample, or half of that
            // (at least 1) at a local peak or valley; e.g. with spacing 8, a peak 4 pixels after
            // the last marker is kept.
            if (isEndpoint || isScrubMarker || hasRoom || isExtremum && hasSmallSpacingAtExtremum) {
                kept += sample
                lastX = x
            }
        }
        return kept
    }

    /**
     * The range defaults to the samples' own range; x and y are clamped into the rect, so samples
     * outside the view pin to the edge columns.
     */
    fun project(
        samples: List<AnimationEditorCurveSample>,
        rect: Rect,
        viewStart: Float,
        viewEnd: Float,
        range: CurveValueRange = valueRange(samples),
    ): List<CurvePlotPoint> =
        samples.map { sample ->
            CurvePlotPoint(
                sample = sample,
                x = timeToX(rect, viewStart, viewEnd, sample.time).coerceIn(rect.x, rect.right - 1),
                y = y(rect, range, sample.value).coerceIn(rect.y + 1, rect.bottom - 2),
            )
        }

    fun isNearLine(
        points: List<CurvePlotPoint>,
        mouseX: Double,
        mouseY: Double,
        tolerance: Double,
    ): Boolean {
        // No points or a negative tolerance never hit; a single point is tested by its distance
        // alone.
        if (points.isEmpty() || tolerance < 0.0) return false
        val maxDistanceSquared = tolerance * tolerance
        if (points.size == 1) {
            val dx = mouseX - points.first().x
            val dy = mouseY - points.first().y
            return dx * dx + dy * dy <= maxDistanceSquared
        }
        // Squared distances are compared, so no square root is needed; any segment within
        // tolerance counts as a hit.
        return points.zipWithNext().any { (first, second) ->
            distanceSquaredToSegment(
                pointX = mouseX,
                pointY = mouseY,
                startX = first.x.toDouble(),
                startY = first.y.toDouble(),
                endX = second.x.toDouble(),
                endY = second.y.toDouble(),
            ) <= maxDistanceSquared
        }
    }

    private fun distanceSquaredToSegment(
        pointX: Double,
        pointY: Double,
        startX: Double,
        startY: Double,
        endX: Double,
        endY: Double,
    ): Double {
        val segmentX = endX - startX
        val segmentY = endY - startY
        val lengthSquared = segmentX * segmentX + segmentY * segmentY
        // A zero-length segment is treated as its start point.
        if (lengthSquared <= 0.000001) {
            val dx = pointX - startX
            val dy = pointY - startY
            return dx * dx + dy * dy
        }
        // t projects the point onto the segment and is clamped so the nearest point stays on it,
        // e.g. segment (0,0) to (10,0) and mouse (15,3) gives t = 1.5, clamped to 1, nearest
        // (10,0), and distance squared 34.
        val t = (((pointX - startX) * segmentX + (pointY - startY) * segmentY) / lengthSquared).coerceIn(0.0, 1.0)
        val nearestX = startX + segmentX * t
        val nearestY = startY + segmentY * t
        val dx = pointX - nearestX
        val dy = pointY - nearestY
        return dx * dx + dy * dy
    }

    /**
     * Plateaus count only if the value strictly passes at least one neighbour, e.g. 1, 3, 3 is a
     * peak but 3, 3, 3 is not.
     */
    private fun isLocalExtremum(previous: Float, current: Float, next: Float): Boolean =
        current >= previous && current >= next && (current > previous || current > next) ||
            current <= previous && current <= next && (current < previous || current < next)
}
