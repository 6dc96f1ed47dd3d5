/*
 * Modal confirmation for deleting an action category, which hands control back to the editor
 * screen it was opened from. The confirm button calls the supplied BooleanSupplier. A true result
 * returns to the editor, and a false one keeps the dialog open with a failure line under the
 * buttons. Cancel and Escape also return to the editor without calling the supplier. init and
 * render compute the layout from the same formulas, so a change to panel size or offsets must be
 * made in both.
 */
package cn.velvatec.npc.client.gui.screen.animation_editor

import java.util.function.BooleanSupplier
import kotlin.math.min

import net.minecraft.client.gui.GuiGraphics
import net.minecraft.client.gui.components.Button
import net.minecraft.client.gui.screens.Screen
import net.minecraft.network.chat.Component

class AnimationEditorActionCategoryDeleteConfirmScreen(
    private val editorScreen: Screen,
    private val displayName: String,
    private val deleteCategory: BooleanSupplier,
) : Screen(Component.literal(aeText("action.category.delete"))) {

    private var errorMessage: String = ""

    override fun init() {
        // The panel is at most 360 wide with a 12-pixel margin on each side, and never below 1. A
        // width of 300 gives 276, and buttons of (276-48)/2 = 114 leave 16 pixels left of, between
        // and right of them.
        val panelWidth = min(360, (width - 24).coerceAtLeast(1))
        val buttonWidth = (panelWidth - 48) / 2
        val panelX = (width - panelWidth) / 2
        val panelY = (height - PANEL_HEIGHT) / 2
        val confirmButton = Button.builder(
            Component.translatable("screen.dbe_npc.common.delete"),
        ) {
            submit()
        }.bounds(panelX + 16, panelY + 68, buttonWidth, 20).build()
        addRenderableWidget(confirmButton)
        setInitialFocus(confirmButton)
        addRenderableWidget(
            Button.builder(Component.translatable("screen.dbe_npc.common.cancel")) {
                minecraft?.setScreen(editorScreen)
            }.bounds(panelX + 32 + buttonWidth, panelY + 68, buttonWidth, 20).build(),
        )
    }

    private fun submit() {
        if (deleteCategory.asBoolean) {
            minecraft?.setScreen(editorScreen)
        } else {
            errorMessage = aeText("action.category.delete_failed")
        }
    }

    /**
     * Escape leads back to the editor screen instead of closing to the game.
     */
    override fun onClose() {
        minecraft?.setScreen(editorScreen)
    }

    override fun render(graphics: GuiGraphics, mouseX: Int, mouseY: Int, partialTick: Float) {
        renderBackground(graphics, mouseX, mouseY, partialTick)
        val panelWidth = min(360, (width - 24).coerceAtLeast(1))
        val panelX = (width - panelWidth) / 2
        val panelY = (height - PANEL_HEIGHT) / 2
        graphics.fill(panelX, panelY, panelX + panelWidth, panelY + PANEL_HEIGHT, 0xE8181A1F.toInt())
        graphics.renderOutline(panelX, panelY, panelWidth, PANEL_HEIGHT, 0xFF555B66.toInt())
        // Widgets are drawn after the panel fill so they sit on top of it, and the title and
        // message are drawn after the widgets.
        super.render(graphics, mouseX, mouseY, partialTick)
        graphics.drawCenteredString(font, title, width / 2, panelY + 18, 0xFFFFFFFF.toInt())
        graphics.drawCenteredString(
            font,
            aeText("action.category.delete_confirm", displayName),
            width / 2,
            panelY + 42,
            0xFFB8BEC9.toInt(),
        )
        if (errorMessage.isNotBlank()) {
            graphics.drawCenteredString(font, errorMessage, width / 2, panelY + 94, 0xFFFF7777.toInt())
        }
    }

    private companion object {
        const val PANEL_HEIGHT = 120
    }
}
