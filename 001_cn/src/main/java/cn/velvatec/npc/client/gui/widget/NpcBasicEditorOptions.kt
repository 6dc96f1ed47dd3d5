/*
 * Stacks child widgets at a fixed 24-pixel pitch and forwards mouse, key and character events to
 * them. Entries are appended in call order. Each append and each scroll reruns layoutRows, which
 * places every row from its index and the scroll offset. A click picks the row that receives keys
 * until another click or until the list loses focus.
 */
package cn.velvatec.npc.client.gui.widget

import dev.lambdaurora.spruceui.Position
import dev.lambdaurora.spruceui.option.SpruceStringOption
import dev.lambdaurora.spruceui.widget.SpruceButtonWidget
import net.minecraft.client.Minecraft
import net.minecraft.client.gui.GuiGraphics
import net.minecraft.client.gui.components.AbstractWidget
import net.minecraft.client.gui.components.EditBox
import net.minecraft.network.chat.Component

/**
 * Scrolling list of the basic editor: one full-width row per entry, either a button or a text
 * option. Input goes to the row under the mouse, keys and typed characters to the focused row.
 */
class NpcBasicEditorOptions(position: Position, width: Int, height: Int) :
    AbstractWidget(position.x, position.y, width, height, Component.empty()) {
    /**
     * List order is display order, and rows are only ever appended.
     */
    private val rows = mutableListOf<AbstractWidget>()
    /**
     * Pixel offset, kept within 0..maxScroll() by mouseScrolled.
     */
    private var scroll = 0
    private var focusedRow: AbstractWidget? = null

    fun addButtonEntry(label: Component, action: () -> Unit) {
        // The y given here is replaced by layoutRows right after.
        rows += SpruceButtonWidget(Position.of(x + ROW_PADDING, 0), width - ROW_PADDING * 2, 20, label) { action() }
        layoutRows()
    }

    /** A text row that starts from the option's value and writes every edit back through it. */
    fun addSingleOptionEntry(option: SpruceStringOption) {
        val field = EditBox(Minecraft.getInstance().font, x + ROW_PADDING, 0, width - ROW_PADDING * 2, 20, Component.translatable(option.key))
        field.setMaxLength(256)
        field.value = option.get().orEmpty()
        // Every change in the box is written to the option at once, with no confirm step.
        field.setResponder { value -> option.set(value) }
        rows += field
        layoutRows()
    }

    fun rowCount(): Int = rows.size

    /**
     * Five rows take 120 px, so in a 100 px list this returns 20; when all rows fit it is 0 and
     * scrolling is refused.
     */
    private fun maxScroll(): Int = (rows.size * ROW_HEIGHT - height).coerceAtLeast(0)

    private fun layoutRows() {
        // Row i sits at y + 24*i - scroll + 2. With scroll 24, row 1 lands at y + 2 and row 0 at y
        // - 22, which fails the top check.
        rows.forEachIndexed { index, row ->
            row.y = y + index * ROW_HEIGHT - scroll + 2
            // Rows scrolled out of the list take no input.
            row.visible = row.y >= y && row.y + row.height <= y + height
        }
    }

    override fun renderWidget(guiGraphics: GuiGraphics, mouseX: Int, mouseY: Int, partialTick: Float) {
        rows.forEach { it.render(guiGraphics, mouseX, mouseY, partialTick) }
    }

    override fun mouseClicked(mouseX: Double, mouseY: Double, button: Int): Boolean {
        if (!visible || !isMouseOver(mouseX, mouseY)) return false
        // The first row under the mouse wins. A click on padding gives null, which unfocuses the
        // previous row and leaves none focused, yet the click is still consumed.
        val hit = rows.firstOrNull { it.isMouseOver(mouseX, mouseY) }
        if (focusedRow !== hit) focusedRow?.isFocused = false
        focusedRow = hit
        hit?.isFocused = true
        hit?.mouseClicked(mouseX, mouseY, button)
        return true
    }

    override fun mouseScrolled(mouseX: Double, mouseY: Double, scrollX: Double, scrollY: Double): Boolean {
        if (maxScroll() == 0) return false
        // One wheel notch (scrollY 1.0) moves 24 px, one row; a positive scrollY lowers the
        // offset.
        scroll = (scroll - (scrollY * ROW_HEIGHT).toInt()).coerceIn(0, maxScroll())
        layoutRows()
        return true
    }

    /**
     * Returns false when no row has focus, so the key is not claimed.
     */
    override fun keyPressed(keyCode: Int, scanCode: Int, modifiers: Int): Boolean =
        focusedRow?.keyPressed(keyCode, scanCode, modifiers) == true

    override fun charTyped(codePoint: Char, modifiers: Int): Boolean =
        focusedRow?.charTyped(codePoint, modifiers) == true

    /**
     * Losing focus also unfocuses the row, so an edit box stops taking keys once the list is
     * unfocused.
     */
    override fun setFocused(focused: Boolean) {
        super.setFocused(focused)
        if (!focused) {
            focusedRow?.isFocused = false
            focusedRow = null
        }
    }

    private companion object {
        const val ROW_HEIGHT = 24
        const val ROW_PADDING = 4
    }
}
