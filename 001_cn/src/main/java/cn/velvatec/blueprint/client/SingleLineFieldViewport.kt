/*
 * Keeps a one-line text field's scroll offset, mouse hit-testing, text drawing and caret position
 * consistent, all measured by the same Font from a character-index scroll. ensureCursorVisible
 * produces the scroll that drawText, cursorFromMouse and cursorX then take, so callers should keep
 * it and pass it back. Indices are clamped into the string before substring calls.
 */
package cn.velvatec.blueprint.client

import net.minecraft.client.gui.Font
import net.minecraft.client.gui.GuiGraphics

object SingleLineFieldViewport {
    private const val PAD_X = 4
    private const val PAD_Y = 5

    /**
     * Pulls scroll back to the cursor, advances it until the text from scroll to cursor fits
     * textWidth, then moves it left while one more leading character still fits. Example: with 6
     * px characters, textWidth 20 and cursor 10, it settles on scroll 7.
     */
    fun ensureCursorVisible(font: Font, value: String, cursor: Int, currentScroll: Int, textWidth: Int): Int {
        if (value.isEmpty()) return 0
        val safeCursor = cursor.coerceIn(0, value.length)
        var scroll = currentScroll.coerceIn(0, value.length)
        if (safeCursor < scroll) scroll = safeCursor
        while (scroll < safeCursor && font.width(value.substring(scroll, safeCursor)) > textWidth) {
            scroll++
        }
        while (scroll > 0 && font.width(value.substring(scroll - 1, safeCursor)) <= textWidth) {
            scroll--
        }
        return scroll.coerceIn(0, value.length)
    }

    fun cursorFromMouse(font: Font, value: String, currentScroll: Int, localX: Int): Int {
        val scroll = currentScroll.coerceIn(0, value.length)
        var index = scroll
        // Advances while the text through index+1 fits within localX, so a click lands after the
        // last character that fits; negative localX counts as zero.
        while (index < value.length && font.width(value.substring(scroll, index + 1)) <= localX.coerceAtLeast(0)) {
            index++
        }
        return index.coerceIn(0, value.length)
    }

    fun drawText(
        graphics: GuiGraphics,
        font: Font,
        value: String,
        x: Int,
        y: Int,
        width: Int,
        height: Int,
        color: Int,
        scroll: Int,
        selectionStart: Int? = null,
        selectionEnd: Int? = null,
    ) {
        val textWidth = (width - PAD_X * 2).coerceAtLeast(1)
        val start = scroll.coerceIn(0, value.length)
        // An empty value draws a space, and a blank width-limited result falls back to the single
        // character at start.
        val text = if (value.isEmpty()) " " else font.plainSubstrByWidth(value.substring(start), textWidth).ifBlank {
            value.getOrNull(start)?.toString().orEmpty()
        }
        val selection = TextFieldEdit.range(selectionStart?.let { start -> selectionEnd?.let { end -> start to end } }, value.length)
        if (selection != null && text.isNotEmpty()) {
            val visibleEnd = start + text.length
            // The selection is clipped to the drawn span so the highlight stays over visible text.
            val s = selection.first.coerceIn(start, visibleEnd)
            val e = selection.second.coerceIn(start, visibleEnd)
            if (e > s) {
                val left = x + PAD_X + font.width(value.substring(start, s))
                val right = x + PAD_X + font.width(value.substring(start, e))
                // The highlight is at least one pixel wide and inset 3 px from top and bottom.
                graphics.fill(left, y + 3, right.coerceAtLeast(left + 1), y + height - 3, 0x995F7EA6.toInt())
            }
        }
        graphics.drawString(font, text, x + PAD_X, y + PAD_Y, color, false)
    }

    fun cursorX(font: Font, value: String, cursor: Int, scroll: Int, x: Int, width: Int): Int {
        val safeCursor = cursor.coerceIn(0, value.length)
        // Scroll is capped at the cursor so the substring range never inverts; the result is held
        // between the left padding and 3 px before the right edge.
        val safeScroll = scroll.coerceIn(0, safeCursor)
        return (x + PAD_X + font.width(value.substring(safeScroll, safeCursor))).coerceIn(x + PAD_X, x + width - 3)
    }
}
