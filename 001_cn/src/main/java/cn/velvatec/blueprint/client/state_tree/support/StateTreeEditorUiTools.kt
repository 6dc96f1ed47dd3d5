/*
 * Layout and drawing helpers for the state tree editor. The current font and zoom are fetched
 * through the constructor functions on every call. Button widths feed both the button row width
 * and the title width, so the title space shrinks as toolbar labels grow.
 */
package cn.velvatec.blueprint.client.state_tree.support

import cn.velvatec.blueprint.client.state_tree.model.StateTreeEditorButtonSpec
import net.minecraft.client.gui.Font
import net.minecraft.client.gui.GuiGraphics
import kotlin.math.ceil

class StateTreeEditorUiTools(
    private val font: () -> Font,
    private val zoom: () -> Double,
) {
    /**
     * Rounds up after scaling and never returns less than min. For example, 3.0 at zoom 0.5 gives
     * ceil(1.5) = 2.
     */
    fun scaledPixel(value: Double, min: Int = 1): Int =
        ceil(value * zoom()).toInt().coerceAtLeast(min)

    // Shortens text (at most 80 chars kept) with a trailing ellipsis until it fits maxWidth.
    fun fitText(raw: String, maxWidth: Int): String {
        // Widths of 12 or less skip shortening entirely, so raw is returned even if it overflows.
        if (maxWidth <= 12 || font().width(raw) <= maxWidth) {
            return raw
        }
        var end = raw.length.coerceAtMost(80)
        // Removes one character per step and remeasures with the ellipsis attached. The loop stops
        // at one character, so the result can still be wider than maxWidth.
        while (end > 1 && font().width(raw.take(end) + "...") > maxWidth) {
            end--
        }
        return raw.take(end).trimEnd() + "..."
    }

    /**
     * Subtracts the button row, the title x and a 22 px margin, with a floor of 80. For example,
     * 400 - 200 - 10 - 22 = 168.
     */
    fun titleWidth(screenWidth: Int, specs: List<StateTreeEditorButtonSpec>, titleX: Int): Int =
        (screenWidth - buttonRowWidth(specs) - titleX - 22).coerceAtLeast(80)

    /**
     * Label width plus 18 px of padding, clamped to 24..92.
     */
    fun buttonWidth(label: String): Int =
        (font().width(label) + 18).coerceIn(24, 92)

    fun buttonRowWidth(specs: List<StateTreeEditorButtonSpec>): Int =
        specs.sumOf { buttonWidth(it.label) } + (specs.size - 1).coerceAtLeast(0) * 4

    fun border(guiGraphics: GuiGraphics, x: Int, y: Int, w: Int, h: Int, color: Int) {
        // Draws four 1 px strips along the top, bottom, left and right edges inside the w by h
        // box.
        guiGraphics.fill(x, y, x + w, y + 1, color)
        guiGraphics.fill(x, y + h - 1, x + w, y + h, color)
        guiGraphics.fill(x, y, x + 1, y + h, color)
        guiGraphics.fill(x + w - 1, y, x + w, y + h, color)
    }

    fun borderThick(guiGraphics: GuiGraphics, x: Int, y: Int, w: Int, h: Int, color: Int) {
        border(guiGraphics, x, y, w, h, color)
        // The second border is inset by one pixel, which gives a 2 px outline within the same box.
        border(guiGraphics, x + 1, y + 1, w - 2, h - 2, color)
    }
}
