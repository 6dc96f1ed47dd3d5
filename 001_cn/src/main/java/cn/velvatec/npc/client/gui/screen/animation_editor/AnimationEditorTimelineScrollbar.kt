/*
 * Lays out a vertical scrollbar for the timeline rows and turns pointer drags back into a scroll
 * offset. compute returns null when every row fits or the area is too short. Otherwise its
 * geometry feeds the two hit rects and scrollForPointer, which inverts the thumb-position mapping.
 * The hit rects widen the 3px track by 4px on each side to make it easier to grab.
 */
package cn.velvatec.npc.client.gui.screen.animation_editor

import kotlin.math.roundToInt

internal object AnimationEditorTimelineScrollbar {
    private const val MIN_ROWS_AREA_H = 12
    private const val TRACK_RIGHT_INSET = 5
    private const val TRACK_PAD_Y = 2
    private const val TRACK_W = 3
    private const val MIN_THUMB_H = 8
    private const val HIT_PAD_X = 4

    fun compute(
        rowsArea: Rect,
        rowCount: Int,
        visibleCapacity: Int,
        scroll: Int,
    ): TimelineScrollbarGeometry? {
        // No bar is drawn when every row fits, or when the area is under 12px tall.
        if (rowCount <= visibleCapacity || rowsArea.height < MIN_ROWS_AREA_H) return null
        val track = Rect(
            rowsArea.right - TRACK_RIGHT_INSET,
            rowsArea.y + TRACK_PAD_Y,
            TRACK_W,
            rowsArea.height - 4,
        )
        if (track.height <= 0) return null

        val maxScroll = (rowCount - visibleCapacity).coerceAtLeast(1)
        val clampedScroll = scroll.coerceIn(0, maxScroll)
        // With a 100px track, 10 visible rows out of 40 give a 25px thumb, never below 8px.
        // maxScroll is 30, so scroll 15 puts the thumb top at track.y + round(75 * 15 / 30) =
        // track.y + 38.
        val thumbH = ((track.height.toFloat() * visibleCapacity / rowCount).roundToInt())
            .coerceIn(MIN_THUMB_H, track.height)
        val thumbY = track.y +
            (((track.height - thumbH).toFloat() * clampedScroll) / maxScroll).roundToInt()

        return TimelineScrollbarGeometry(
            track = track,
            thumb = Rect(track.x, thumbY, track.width, thumbH),
            firstVisible = clampedScroll + 1,
            lastVisible = (clampedScroll + visibleCapacity).coerceAtMost(rowCount),
        )
    }

    fun hitRect(geometry: TimelineScrollbarGeometry): Rect =
        Rect(
            geometry.track.x - HIT_PAD_X,
            geometry.track.y,
            geometry.track.width + HIT_PAD_X * 2,
            geometry.track.height,
        )

    fun thumbHitRect(geometry: TimelineScrollbarGeometry): Rect =
        Rect(
            geometry.track.x - HIT_PAD_X,
            geometry.thumb.y,
            geometry.track.width + HIT_PAD_X * 2,
            geometry.thumb.height,
        )

    fun scrollForPointer(
        geometry: TimelineScrollbarGeometry,
        rowCount: Int,
        visibleCapacity: Int,
        pointerY: Double,
        grabOffset: Double,
    ): Int {
        // Unlike compute, maxScroll here is floored at 0, so the method returns scroll 0 when
        // nothing can scroll or the thumb fills the track.
        val maxScroll = (rowCount - visibleCapacity).coerceAtLeast(0)
        val travel = geometry.track.height - geometry.thumb.height
        if (maxScroll == 0 || travel <= 0) return 0

        val minThumbY = geometry.track.y.toDouble()
        val maxThumbY = (geometry.track.bottom - geometry.thumb.height).toDouble()
        // pointerY minus grabOffset is taken as the thumb top and clamped to the track. With 75px
        // of travel and the thumb top 37.5px down, the ratio is 0.5 and the scroll is 15 of 30.
        val thumbY = (pointerY - grabOffset).coerceIn(minThumbY, maxThumbY)
        val ratio = ((thumbY - minThumbY) / travel).coerceIn(0.0, 1.0)
        return (ratio * maxScroll).roundToInt().coerceIn(0, maxScroll)
    }
}
