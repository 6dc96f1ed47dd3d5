/*
 * Draws the editor's top bar from left to right: the background and divider, a back button, the
 * state-tree tab, the document name, then the toolbar buttons aligned to the right edge. Every
 * button is rebuilt and passed to registerButton on each render, so click handling uses the
 * positions drawn in that frame. The save button's label comes from saveStatusLabel, so its width,
 * and with it the toolbar row's position and the space left for the name, can change between
 * frames.
 */
package cn.velvatec.blueprint.client.state_tree.panel

import cn.velvatec.blueprint.client.state_tree.model.StateTreeEditorButton
import cn.velvatec.blueprint.client.state_tree.model.StateTreeEditorButtonSpec
import cn.velvatec.blueprint.client.state_tree.support.StateTreeEditorLabels
import cn.velvatec.blueprint.client.state_tree.support.StateTreeEditorUiTools
import net.minecraft.client.gui.Font
import net.minecraft.client.gui.GuiGraphics

class StateTreeEditorTopBar(
    private val screenWidth: () -> Int,
    private val topBarHeight: Int,
    private val font: () -> Font,
    private val uiTools: StateTreeEditorUiTools,
    private val displayName: () -> String,
    private val saveStatusLabel: () -> String,
    private val registerButton: (StateTreeEditorButton) -> Unit,
) {
    fun render(guiGraphics: GuiGraphics, mouseX: Int, mouseY: Int) {
        val width = screenWidth()

        guiGraphics.fill(0, 0, width, topBarHeight, -267251182)
        guiGraphics.fill(0, topBarHeight, width, topBarHeight + 1, -13816531)

        addButton(guiGraphics, "back", StateTreeEditorLabels.text("top_bar.back"), 5, 3, 40, mouseX, mouseY)

        var x = 52
        val tabLabel = StateTreeEditorLabels.text("top_bar.title")
        // The tab button is at least 54 pixels wide, however short its label is.
        val tabW = uiTools.buttonWidth(tabLabel).coerceAtLeast(54)
        x = addButton(guiGraphics, "state_tree_tab", tabLabel, x, 3, tabW, mouseX, mouseY) + 3

        // A blank display name falls back to a fixed default label.
        val name = displayName().ifBlank { "状态树" }
        val maxNameW = uiTools.titleWidth(width, toolbarSpecs(), x)
        val fittedName = uiTools.fitText(name, maxNameW)
        // The name box has 6 pixels of padding on each side of the fitted text and runs from y 4
        // to topBarHeight - 4.
        guiGraphics.fill(x, 4, x + font().width(fittedName) + 12, topBarHeight - 4, -13619149)
        guiGraphics.drawString(font(), fittedName, x + 6, 7, -1512723)

        // Toolbar buttons are right-aligned.
        val toolbarSpecs = toolbarSpecs()
        // The row starts 8 pixels in from the right edge, minus the row width; each addButton call
        // then returns the x for the next button.
        x = width - uiTools.buttonRowWidth(toolbarSpecs) - 8
        for (spec in toolbarSpecs) {
            x = addButton(guiGraphics, spec.id, spec.label, x, 3, uiTools.buttonWidth(spec.label), mouseX, mouseY)
        }
    }

    /**
     * The list is rebuilt on every call, and render calls it twice, so saveStatusLabel is read
     * twice per frame.
     */
    private fun toolbarSpecs(): List<StateTreeEditorButtonSpec> =
        listOf(
            StateTreeEditorButtonSpec("reset_view", StateTreeEditorLabels.text("top_bar.reset_view")),
            StateTreeEditorButtonSpec("auto_layout", StateTreeEditorLabels.text("top_bar.auto_layout")),
            StateTreeEditorButtonSpec("undo", StateTreeEditorLabels.text("top_bar.undo")),
            StateTreeEditorButtonSpec("redo", StateTreeEditorLabels.text("top_bar.redo")),
            StateTreeEditorButtonSpec("save", saveStatusLabel()),
        )

    private fun addButton(
        guiGraphics: GuiGraphics,
        id: String,
        label: String,
        x: Int,
        y: Int,
        w: Int,
        mouseX: Int,
        mouseY: Int,
    ): Int {
        // The button is registered before it is drawn and always has a fixed height of 20.
        val button = StateTreeEditorButton(id, x, y, w, 20, label)
        registerButton(button)
        val hover = button.contains(mouseX, mouseY)
        val fill = if (hover) -12895427 else 1184274
        guiGraphics.fill(x, y, x + w, y + 20, fill)
        // The border is drawn only while the mouse is over the button.
        if (hover) {
            uiTools.border(guiGraphics, x, y, w, 20, -11908534)
        }
        guiGraphics.drawString(font(), label, x + (w / 2) - (font().width(label) / 2), y + 6, -1644826)
        // A 5-pixel gap separates adjacent buttons.
        return x + w + 5
    }
}
