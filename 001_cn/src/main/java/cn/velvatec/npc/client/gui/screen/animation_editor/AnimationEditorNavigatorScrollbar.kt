/*
 * Maps a list's row count and scroll offset onto a proportional thumb inside the list's scrollbar
 * track, plus the 1-based range of visible rows.
 */
package cn.velvatec.npc.client.gui.screen.animation_editor

import kotlin.math.roundToInt

/** Computes the track and thumb geometry of a navigator list's scrollbar. */
internal object AnimationEditorNavigatorScrollbar {
    private const val MIN_THUMB_H = 8

    fun compute(list: NavigatorListLayout, rowCount: Int, scroll: Int): NavigatorScrollbarGeometry? {
        // No scrollbar is produced when every row fits.
        if (rowCount <= list.visibleRows) return null
        val track = list.scrollbarTrack() ?: return null
        val maxScroll = (rowCount - list.visibleRows).coerceAtLeast(1)
        val clampedScroll = scroll.coerceIn(0, maxScroll)
        // Thumb height is proportional to the visible share, clamped to at least 8 px; e.g. track
        // 100, 10 of 40 rows gives 25.
        val thumbH = (track.height.toFloat() * list.visibleRows / rowCount)
            .roundToInt()
            .coerceIn(MIN_THUMB_H, track.height)
        // Continuing the example, scroll 15 of max 30 places the thumb 75*15/30 = 37.5, rounded to
        // 38 px down the track, with rows 16–25 reported as visible.
        val thumbY = track.y + ((track.height - thumbH).toFloat() * clampedScroll / maxScroll).roundToInt()
        return NavigatorScrollbarGeometry(
            track,
            Rect(track.x, thumbY, track.width, thumbH),
            clampedScroll + 1,
            (clampedScroll + list.visibleRows).coerceAtMost(rowCount),
        )
    }
}
