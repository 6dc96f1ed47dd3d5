/*
 * Converts a pixel tolerance into seconds for the visible time window, and snaps a time to the
 * nearest focus time within a tolerance. The result of toleranceSeconds can be passed as snap's
 * tolerance. Non-finite or non-positive inputs fall back to defaults or zero instead of producing
 * NaN.
 */
package cn.velvatec.npc.client.gui.screen.animation_editor

import kotlin.math.abs

object AnimationEditorTimelineFocusSnap {
    private const val DEFAULT_TOLERANCE_SECONDS = 0.05f
    private const val DEFAULT_TOLERANCE_PIXELS = 8f

    fun toleranceSeconds(
        viewStart: Float,
        viewEnd: Float,
        trackWidth: Int,
        tolerancePixels: Float = DEFAULT_TOLERANCE_PIXELS
    ): Float {
        if (!viewStart.isFinite() || !viewEnd.isFinite() || trackWidth <= 0) {
            return DEFAULT_TOLERANCE_SECONDS
        }
        val duration = (viewEnd - viewStart).coerceAtLeast(0f)
        val pixels = if (tolerancePixels.isFinite()) tolerancePixels.coerceAtLeast(0f) else DEFAULT_TOLERANCE_PIXELS
        // Scales pixels by seconds per pixel, e.g. a 10 s view over 400 px with 8 px gives
        // 10*8/400 = 0.2 s.
        return duration * pixels / trackWidth
    }

    fun snap(
        rawTime: Float,
        focusTimes: Iterable<Float>,
        toleranceSeconds: Float = DEFAULT_TOLERANCE_SECONDS
    ): Float {
        if (!rawTime.isFinite()) {
            return rawTime
        }
        // A non-finite tolerance becomes 0, so only an exact match snaps.
        val tolerance = if (toleranceSeconds.isFinite()) toleranceSeconds.coerceAtLeast(0f) else 0f
        // Takes the finite focus time closest to rawTime (the first one on ties); if none exist or
        // it lies beyond the tolerance, rawTime is returned unchanged.
        return focusTimes.asSequence()
            .filter { it.isFinite() }
            .minByOrNull { abs(it - rawTime) }
            ?.takeIf { abs(it - rawTime) <= tolerance }
            ?: rawTime
    }
}
