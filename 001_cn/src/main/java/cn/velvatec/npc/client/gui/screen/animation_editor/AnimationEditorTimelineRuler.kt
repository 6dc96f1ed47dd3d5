/*
 * Builds the tick marks for the timeline ruler over the visible time window. It asks the scale
 * object for a step size, walks every multiple of that step in the window, maps each one to a
 * pixel x, and attaches a label only where the label fits.
 */
package cn.velvatec.npc.client.gui.screen.animation_editor

import kotlin.math.ceil

internal object AnimationEditorTimelineRuler {
    private const val MIN_LABEL_GAP = 20
    private const val RIGHT_LABEL_PAD = 4

    fun ticks(
        ruler: Rect,
        rowTrackArea: Rect,
        viewStart: Float,
        viewEnd: Float,
        labelForTime: (Float) -> String,
        labelWidth: (String) -> Int,
    ): List<TimelineRulerTick> {
        val span = (viewEnd - viewStart).coerceAtLeast(0.01f)
        val step = AnimationEditorTimelineScale.niceTickStep(span)
        val ticks = ArrayList<TimelineRulerTick>()
        var lastLabelRight = Int.MIN_VALUE

        // Starts at the first multiple of step at or after viewStart. For viewStart 1.3 and step
        // 0.25 that is 1.5. The 0.0001 tolerance keeps a tick at viewEnd despite float drift.
        var time = ceil(viewStart / step) * step
        while (time <= viewEnd + 0.0001f) {
            val x = AnimationEditorTimelineScale.timeToX(rowTrackArea, viewStart, viewEnd, time)
            val rawLabel = labelForTime(time)
            val width = labelWidth(rawLabel)
            // A label is kept only if it starts more than 20px past the right edge of the last
            // kept label and ends 4px short of the ruler's right edge; otherwise the tick is still
            // added, but unlabelled.
            val label = if (x > lastLabelRight + MIN_LABEL_GAP && x + width < ruler.right - RIGHT_LABEL_PAD) {
                lastLabelRight = x + width
                rawLabel
            } else {
                null
            }
            ticks.add(TimelineRulerTick(time = time, x = x, label = label))
            time += step
        }
        return ticks
    }
}
