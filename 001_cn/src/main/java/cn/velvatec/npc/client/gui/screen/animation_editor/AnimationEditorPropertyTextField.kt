/*
 * Wraps an EditBox that draws nothing itself, so the owning screen paints renderText, which shows
 * the display override when one is set and the edited value otherwise. Configure places and sizes
 * the box on each layout pass, and an optional selector action turns it into a read-only click
 * target. Editability comes from active and from whether a selector is set, so setActive,
 * useAsSelector and clearSelector all keep that rule.
 */
package cn.velvatec.npc.client.gui.screen.animation_editor

import net.minecraft.client.gui.Font
import net.minecraft.client.gui.GuiGraphics
import net.minecraft.client.gui.components.EditBox
import net.minecraft.network.chat.Component

internal class AnimationEditorPropertyTextField(
    font: Font,
    maxLength: Int,
    onChanged: (String) -> Unit,
) : EditBox(font, 0, 0, 100, 16, Component.empty()) {
    private var selectorAction: (() -> Unit)? = null
    private var displayValue: String? = null

    init {
        // A max length of zero or less is raised to 1.
        setMaxLength(maxLength.coerceAtLeast(1))
        setBordered(false)
        setTextShadow(false)
        setTextColor(0xFFD7D7D7.toInt())
        setTextColorUneditable(0xFF6F6F6F.toInt())
        setResponder { value -> onChanged(value) }
        // The box stays hidden and inactive until configure shows it.
        visible = false
        active = false
    }

    val text: String
        get() = value

    val renderText: String
        get() = displayValue ?: value

    val hasSelectorAction: Boolean
        get() = selectorAction != null

    /**
     * Boxes 8 pixels wide or narrower stay hidden, and hiding drops focus so keys no longer reach
     * the box.
     */
    fun configure(rect: Rect, visible: Boolean, active: Boolean = visible) {
        x = rect.x
        y = rect.y
        setWidth(rect.width.coerceAtLeast(1))
        setHeight(rect.height.coerceAtLeast(1))
        isVisible = visible && width > 8
        setActive(isVisible && active)
        if (!isVisible) {
            isFocused = false
        }
    }

    fun useAsSelector(action: () -> Unit) {
        selectorAction = action
        setEditable(false)
        setTextColorUneditable(0xFFD7D7D7.toInt())
    }

    fun clearSelector() {
        selectorAction = null
        setEditable(active)
        setTextColorUneditable(0xFF6F6F6F.toInt())
    }

    fun setDisplayText(value: String?) {
        displayValue = value
    }

    /**
     * With a selector set, a left click inside the visible, active box runs the selector and
     * consumes the event instead of placing the cursor.
     */
    override fun mouseClicked(mouseX: Double, mouseY: Double, button: Int): Boolean {
        val select = selectorAction
        if (select != null && visible && active && button == 0 && isMouseOver(mouseX, mouseY)) {
            select()
            return true
        }
        return super.mouseClicked(mouseX, mouseY, button)
    }

    override fun renderWidget(graphics: GuiGraphics, mouseX: Int, mouseY: Int, partialTick: Float) = Unit

    fun setText(value: String) {
        setValue(value)
    }

    fun setActive(value: Boolean) {
        active = value
        setEditable(value && selectorAction == null)
    }
}
