/*
 * Paints the command bar: the background, the title, the animation name with its saved or unsaved
 * status, and the save and more buttons. Text is measured through Host, and those widths go to
 * AnimationEditorCommandBarLayout, which decides where each piece sits or whether it is left out.
 * All drawing and text fitting also go through Host.
 */
package cn.velvatec.npc.client.gui.screen.animation_editor

import net.minecraft.client.gui.GuiGraphics

internal class AnimationEditorCommandBarRenderer(
    private val host: Host
) {
    fun render(graphics: GuiGraphics, rect: Rect, state: AnimationEditorCommandBarState) {
        graphics.fill(rect.x, rect.y, rect.right, rect.bottom, 0xFF2D2D30.toInt())
        val title = aeText("title.short")
        // The save label changes when there are unsaved edits, and its measured width sets the
        // save button's width.
        val saveText = if (state.dirty) aeText("command.save_dirty") else aeText("command.save")
        val command = AnimationEditorCommandBarLayout.compute(
            rect = rect,
            titleWidth = host.uiTextWidth(title),
            saveTextWidth = host.uiTextWidth(saveText),
            ellipsisWidth = host.uiTextWidth("...")
        )
        host.drawUiString(graphics, title, command.titleX, command.titleY, 0xFFD7D7D7.toInt(), false)

        val nameRect = command.nameRect
        if (nameRect != null) {
            val status = if (state.dirty) aeText("status.unsaved_short") else aeText("status.saved_short")
            val statusColor = if (state.dirty) 0xFFC58A3A.toInt() else 0xFFA8A8A8.toInt()
            // The status is right-aligned 18 px inside the name rect. For example, with a right
            // edge of 300 and a status width of 40, it starts at 242, leaving the name 236 minus
            // nameRect.x.
            val statusX = nameRect.right - host.uiTextWidth(status) - 18
            // The name is fitted to the space left of the status, with a 6 pixel gap.
            host.drawUiString(graphics, host.fitText(state.animationName, statusX - 6 - nameRect.x), nameRect.x, nameRect.y, 0xFFD7D7D7.toInt(), false)
            host.drawUiString(graphics, status, statusX, nameRect.y, statusColor, false)
        }

        // The save and more buttons where the layout puts them, their labels centred; the screen
        // adds their clicks at the same rects.
        listOf(command.saveRect to saveText, command.moreRect to aeText("command.more")).forEach { (button, label) ->
            if (button == null) return@forEach
            graphics.fill(button.x, button.y, button.right, button.bottom, 0xFF3A3A3D.toInt())
            val text = host.fitText(label, button.width - 8)
            // The label is fitted to the button width minus 8, then centred using its fitted
            // width. Adding 5 to y places it inside the 18 px tall button.
            host.drawUiString(graphics, text, button.x + (button.width - host.uiTextWidth(text)) / 2, button.y + 5, 0xFFD7D7D7.toInt(), false)
        }
    }

    /**
     * The text operations the renderer calls back into. fitText gets the maximum width the text
     * may take.
     */
    internal interface Host {
        fun drawUiString(graphics: GuiGraphics, text: String, x: Int, y: Int, color: Int, shadow: Boolean)
        fun fitText(value: String, maxWidth: Int): String
        fun uiTextWidth(text: String): Int
    }
}
