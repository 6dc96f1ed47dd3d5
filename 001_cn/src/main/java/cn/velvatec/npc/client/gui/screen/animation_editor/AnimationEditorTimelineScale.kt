/*
 * Converts between time and pixel x inside a rect, and picks a tick spacing for a visible span;
 * conversions clamp to the rect, so out-of-range input pins to an edge.
 */
package cn.velvatec.npc.client.gui.screen.animation_editor

import kotlin.math.roundToInt

object AnimationEditorTimelineScale {
    fun timeToX(
        rect: Rect,
        viewStart: Float,
        viewEnd: Float,
        time: Float,
    ): Int {
        val span = (viewEnd - viewStart).coerceAtLeast(0.01f)
        // For a 0..4 view in a 200px rect, time 1 gives t = 0.25 and x = rect.x + 50. Times
        // outside the view land on rect.x or rect.right.
        val t = ((time - viewStart) / span).coerceIn(0f, 1f)
        return rect.x + (rect.width * t).roundToInt()
    }

    fun rawTimeAt(
        rect: Rect,
        viewStart: Float,
        viewEnd: Float,
        mouseX: Double,
    ): Float {
        val t = ((mouseX - rect.x) / rect.width).toFloat().coerceIn(0f, 1f)
        return viewStart + (viewEnd - viewStart) * t
    }

    fun rangeTimeToX(
        rect: Rect,
        animationLength: Float,
        time: Float,
    ): Int {
        val length = animationLength.coerceAtLeast(0f)
        // A zero or negative length maps every time to rect.x instead of dividing by zero.
        val t = if (length <= 0f) 0f else (time / length).coerceIn(0f, 1f)
        return rect.x + (rect.width * t).roundToInt()
    }

    /**
     * Spans up to 0.5s get 0.05s steps, and spans over 30s get 5s steps.
     */
    fun niceTickStep(span: Float): Float = when {
        span <= 0.5f -> 0.05f
        span <= 1f -> 0.1f
        span <= 3f -> 0.25f
        span <= 6f -> 0.5f
        span <= 12f -> 1f
        span <= 30f -> 2f
        else -> 5f
    }
}
