/*
 * Draws a resizable, vertically scrolling sidebar panel and keeps its width and scroll position
 * within bounds. Width follows the mouse while dragging, with a ceiling that shrinks on narrow
 * screens to leave space for the canvas. Callers lay out content in logical coordinates, which
 * scrolledY turns into screen coordinates. Helpers skip rows that fall outside the viewport and
 * register button hit areas through the registerButton callback only for rows that are drawn.
 * After laying out content, call updateScroll with its bottom edge; this sets the limit that
 * scrollBy and renderScrollbar rely on.
 */
package cn.velvatec.blueprint.client.state_tree.panel

import net.minecraft.client.gui.Font
import net.minecraft.client.gui.GuiGraphics

class StateTreeEditorSidebarUi(
    private val screenWidth: () -> Int,
    private val screenHeight: () -> Int,
    private val font: () -> Font,
    private val registerButton: (id: String, x: Int, y: Int, width: Int, height: Int, label: String) -> Unit,
) {
    var width = DEFAULT_WIDTH
        private set

    private var scroll = 0.0
    private var scrollMax = 0.0

    val scrollOffset: Double
        get() = scroll

    /**
     * The mouse x becomes the new width directly, because the sidebar starts at screen x 0.
     */
    fun resizeTo(mouseX: Int) {
        width = mouseX.coerceIn(MIN_WIDTH, maxWidth())
    }

    fun scrollBy(scrollY: Double) {
        // A positive scrollY moves the content back toward the top, 18 pixels per unit. For
        // example, scroll 40 with scrollY 1 gives 22, and the result is clamped to [0, scrollMax].
        scroll = (scroll - scrollY * SCROLL_STEP).coerceIn(0.0, scrollMax)
    }

    /**
     * Re-applies the width limits, for example after the screen size changes and maxWidth shrinks.
     */
    fun clampWidth() {
        width = width.coerceIn(MIN_WIDTH, maxWidth())
    }

    // Leaves at least CANVAS_MIN_WIDTH pixels for the canvas.
    fun maxWidth(): Int = MAX_WIDTH.coerceAtMost((screenWidth() - CANVAS_MIN_WIDTH).coerceAtLeast(MIN_WIDTH))

    fun viewportTop(): Int = TOP_BAR

    fun viewportBottom(): Int = screenHeight() - STATUS_BAR

    fun detailsTop(): Int = TOP_BAR

    /**
     * For example, width 100 gives 100 - 16 - 4 = 80 usable pixels.
     */
    fun contentWidth(): Int = width - (PANEL_PAD * 2) - RESIZE_HANDLE_WIDTH

    /**
     * Details content starts 28 pixels below the top bar, at logical y 54, then moves up with the
     * scroll.
     */
    fun detailsContentTop(): Int = scrolledY(detailsTop() + 28)

    fun scrolledY(logicalY: Int): Int = logicalY - scroll.toInt()

    /**
     * A row that is only partly inside the viewport still counts as visible.
     */
    fun rowVisible(y: Int, h: Int): Boolean = y + h >= viewportTop() && y <= viewportBottom()

    /**
     * Unlike rowVisible, a field counts only when it lies entirely inside the viewport.
     */
    fun fieldVisible(y: Int, fieldHeight: Int = 18): Boolean = y >= viewportTop() && y + fieldHeight <= viewportBottom()

    fun inside(mouseX: Double, mouseY: Double): Boolean =
        mouseX >= 0 && mouseX < width && mouseY >= TOP_BAR && mouseY < screenHeight() - STATUS_BAR

    /**
     * The grab band spans 4 pixels on each side of the sidebar edge, so it reaches past the
     * sidebar into the canvas.
     */
    fun onResizeHandle(mouseX: Double, mouseY: Double): Boolean =
        mouseX >= width - RESIZE_HANDLE_WIDTH &&
            mouseX <= width + RESIZE_HANDLE_WIDTH &&
            mouseY >= TOP_BAR &&
            mouseY < screenHeight() - STATUS_BAR

    /**
     * Draws a 2-pixel line centred on the edge; hovering and dragging use the same color.
     */
    fun renderResizeHandle(guiGraphics: GuiGraphics, mouseX: Int, mouseY: Int, resizing: Boolean) {
        val hovered = onResizeHandle(mouseX.toDouble(), mouseY.toDouble())
        val color = when {
            resizing -> -10518874
            hovered -> -10518874
            else -> -16777216
        }
        guiGraphics.fill(width - 1, TOP_BAR, width + 1, screenHeight() - STATUS_BAR, color)
    }

    /**
     * The y value is used as given, with no scroll offset, so headers do not scroll.
     */
    fun renderHeader(guiGraphics: GuiGraphics, y: Int, label: String) {
        guiGraphics.fill(0, y, width, y + 22, -14671840)
        guiGraphics.fill(0, y + 21, width, y + 22, -13421773)
        guiGraphics.drawString(font(), label, PANEL_PAD, y + 8, -6511697)
    }

    fun drawString(guiGraphics: GuiGraphics, text: String, x: Int, logicalY: Int, color: Int) {
        val y = scrolledY(logicalY)
        // Culls by the font's line height after the scroll offset is applied.
        if (rowVisible(y, font().lineHeight)) {
        guiGraphics.drawString(font(), text, x, y, color)
        }
    }

    fun renderReadonlyBox(guiGraphics: GuiGraphics, x: Int, y: Int, w: Int, h: Int, value: String) {
        guiGraphics.fill(x, y, x + w, y + h, -15066598)
        border(guiGraphics, x, y, w, h, -13421773)
        // The text gets 4 pixels of padding on each side, so fitText receives w - 8.
        guiGraphics.drawString(font(), fitText(value, w - 8), x + 4, y + 5, -6511697)
    }

    fun addButton(
        guiGraphics: GuiGraphics,
        id: String,
        label: String,
        x: Int,
        y: Int,
        w: Int,
        mouseX: Int,
        mouseY: Int,
        active: Boolean = false,
        activeColor: Int = -1710619,
    ): Int {
        // Buttons in a row advance horizontally, so a culled button still returns the next x and
        // keeps the layout of later buttons unchanged. Here y is a screen coordinate.
        if (!rowVisible(y, 20)) return x + w + 6
        registerButton(id, x, y, w, 20, label)
        val hover = contains(mouseX.toDouble(), mouseY.toDouble(), x, y, w, 20)
        val fill = if (hover) -12958896 else -14012360
        val borderColor = if (active) activeColor else -11116178
        guiGraphics.fill(x, y, x + w, y + 20, fill)
        border(guiGraphics, x, y, w, 20, borderColor)
        guiGraphics.drawString(font(), fitText(label, w - 12), x + 6, y + 6, -1512723)
        return x + w + 6
    }

    fun addDangerButton(
        guiGraphics: GuiGraphics,
        id: String,
        label: String,
        x: Int,
        y: Int,
        w: Int,
        mouseX: Int,
        mouseY: Int,
    ): Int {
        // Danger buttons stack vertically, so they return the next y (18 pixels of height plus a
        // 4-pixel gap), even when culled.
        if (!rowVisible(y, 18)) return y + 22
        registerButton(id, x, y, w, 18, label)
        val hover = contains(mouseX.toDouble(), mouseY.toDouble(), x, y, w, 18)
        guiGraphics.fill(x, y, x + w, y + 18, if (hover) 0x663F1515 else 0x443F1515)
        border(guiGraphics, x, y, w, 18, if (hover) -1096636 else -8446691)
        val currentFont = font()
        guiGraphics.drawString(currentFont, label, x + (w / 2) - (currentFont.width(label) / 2), y + 5, -28785)
        return y + 22
    }

    /**
     * Example: screen height 300 gives a viewport from 26 to 300 (274 pixels). With contentBottom
     * 500, the content height is 474 and scrollMax is 200. Scroll is clamped again so that content
     * which shrinks cannot leave it out of range.
     */
    fun updateScroll(contentBottom: Int) {
        val contentTop = viewportTop()
        val viewportHeight = (viewportBottom() - contentTop).coerceAtLeast(1)
        val contentHeight = (contentBottom - contentTop).coerceAtLeast(0)
        scrollMax = (contentHeight - viewportHeight).coerceAtLeast(0).toDouble()
        scroll = scroll.coerceIn(0.0, scrollMax)
    }

    fun renderScrollbar(guiGraphics: GuiGraphics) {
        val top = viewportTop()
        val bottom = viewportBottom()
        val viewportHeight = (bottom - top).coerceAtLeast(1)
        val x = width - 5
        guiGraphics.fill(x, top + 2, x + 3, bottom - 2, 0x552A2A2A)
        // Nothing to scroll, so the whole track is filled with a second color and no thumb is
        // drawn.
        if (scrollMax <= 0.0) {
            guiGraphics.fill(x, top + 2, x + 3, bottom - 2, 0x665B6270)
            return
        }
        val contentHeight = (viewportHeight + scrollMax).coerceAtLeast(viewportHeight.toDouble())
        // Continuing the updateScroll example: thumbH = 274 / 474 * 274 ≈ 158 and travel is 116.
        // At scroll 100, thumbY = 26 + 0.5 * 116 = 84. The thumb is never shorter than 24 pixels.
        val thumbH = ((viewportHeight / contentHeight) * viewportHeight).toInt().coerceIn(24, viewportHeight)
        val travel = (viewportHeight - thumbH).coerceAtLeast(1)
        val thumbY = top + ((scroll / scrollMax) * travel).toInt()
        guiGraphics.fill(x, thumbY, x + 3, thumbY + thumbH, -10788240)
    }

    /**
     * Both edges are inclusive, so a rectangle of width w accepts w + 1 pixel columns.
     */
    private fun contains(mouseX: Double, mouseY: Double, x: Int, y: Int, w: Int, h: Int): Boolean =
        mouseX >= x && mouseX <= x + w && mouseY >= y && mouseY <= y + h

    // Truncates to at most 80 characters plus "..." so the text fits into maxWidth.
    private fun fitText(raw: String, maxWidth: Int): String {
        val currentFont = font()
        // At a width of 12 or less the text is returned unchanged. Otherwise characters are
        // removed one at a time from the first 80, stopping at a single character even if the
        // result is still too wide.
        if (maxWidth <= 12 || currentFont.width(raw) <= maxWidth) return raw
        var end = raw.length.coerceAtMost(80)
        while (end > 1 && currentFont.width(raw.take(end) + "...") > maxWidth) {
            end--
        }
        return raw.take(end).trimEnd() + "..."
    }

    /**
     * Four 1-pixel strips drawn inside the rectangle, so the border does not make the box larger.
     */
    private fun border(guiGraphics: GuiGraphics, x: Int, y: Int, w: Int, h: Int, color: Int) {
        guiGraphics.fill(x, y, x + w, y + 1, color)
        guiGraphics.fill(x, y + h - 1, x + w, y + h, color)
        guiGraphics.fill(x, y, x + 1, y + h, color)
        guiGraphics.fill(x + w - 1, y, x + w, y + h, color)
    }

    companion object {
        private const val TOP_BAR = 26
        /**
         * Zero, so the viewport and hit areas reach the bottom of the screen.
         */
        private const val STATUS_BAR = 0
        private const val DEFAULT_WIDTH = 100
        private const val MIN_WIDTH = 60
        private const val MAX_WIDTH = 360
        private const val RESIZE_HANDLE_WIDTH = 4
        private const val CANVAS_MIN_WIDTH = 220
        private const val PANEL_PAD = 8
        private const val SCROLL_STEP = 18.0
    }
}
