/*
 * Derives row positions from a rect inset by topOffset and bottomInset; scroll counts whole rows,
 * and hit tests add scroll to the visible index.
 */
package cn.velvatec.npc.client.gui.screen.animation_editor

/** Row geometry of a navigator list: scrolling, row hit tests and the scrollbar track. */
internal data class NavigatorListLayout(
    val tab: NavigatorTab,
    val rect: Rect,
    val topOffset: Int,
    val rowHeight: Int,
    val bottomInset: Int
) {
    /**
     * Never below one, even when the insets exceed the rect height.
     */
    val visibleRows: Int = ((rect.height - topOffset - bottomInset) / rowHeight).coerceAtLeast(1)
    val clipTop: Int = rect.y + topOffset - 2
    val clipBottom: Int = rect.bottom - (bottomInset - 4).coerceAtLeast(0)

    fun maxScroll(rowCount: Int): Int = (rowCount - visibleRows).coerceAtLeast(0)

    fun rowY(visibleIndex: Int): Int = rect.y + topOffset + visibleIndex * rowHeight

    fun rowAt(mouseY: Double, scroll: Int): Int? {
        val relativeY = mouseY - (rect.y + topOffset)
        if (relativeY < 0.0) return null
        val visibleIndex = (relativeY / rowHeight).toInt()
        // Clicks in the bottom inset return null; the index is not checked against rowCount.
        if (visibleIndex !in 0 until visibleRows) return null
        return scroll + visibleIndex
    }

    fun scrollbarTrack(): Rect? {
        if (rect.height < topOffset + 16) return null
        val top = rect.y + topOffset
        // Track ends 4 px above clipBottom, is 3 px wide and starts 6 px in from the right edge.
        val height = clipBottom - top - 4
        return if (height <= 0) null else Rect(rect.right - 6, top, 3, height)
    }
}
