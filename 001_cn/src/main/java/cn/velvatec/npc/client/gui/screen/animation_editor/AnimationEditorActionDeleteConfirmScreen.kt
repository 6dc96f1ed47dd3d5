/*
 * Modal confirmation for deleting one action, named by its id in the message. Confirm runs the
 * deleteAction supplier. A true result returns to the editor screen, and a false one keeps the
 * dialog with a translated failure line. Cancel and Escape return to the editor without deleting,
 * and render recomputes the panel geometry with the same formulas as init, so both must be changed
 * together.
 */
package cn.velvatec.npc.client.gui.screen.animation_editor

import java.util.function.BooleanSupplier
import kotlin.math.min

import net.minecraft.client.gui.GuiGraphics
import net.minecraft.client.gui.components.Button
import net.minecraft.client.gui.screens.Screen
import net.minecraft.network.chat.Component

class AnimationEditorActionDeleteConfirmScreen(
    private val editorScreen: Screen,
    private val actionId: String,
    private val deleteAction: BooleanSupplier,
) : Screen(Component.translatable("screen.dbe_npc.animation_editor.action.delete_confirm.title")) {

    private var errorMessage: String = ""

    override fun init() {
        // On a 200-wide screen the panel is 176 and each button is (176-48)/2 = 64, placed at +16
        // and +96 so 16-pixel gaps remain. An odd remainder widens the right gap by one.
        val panelWidth = min(360, (width - 24).coerceAtLeast(1))
        val buttonWidth = (panelWidth - 48) / 2
        val panelX = (width - panelWidth) / 2
        val panelY = (height - PANEL_HEIGHT) / 2
        val confirmButton = Button.builder(
            Component.translatable("screen.dbe_npc.animation_editor.action.delete_confirm.confirm"),
        ) {
            submit()
        }.bounds(panelX + 16, panelY + 68, buttonWidth, 20).build()
        addRenderableWidget(confirmButton)
        setInitialFocus(confirmButton)
        addRenderableWidget(
            Button.builder(Component.translatable("screen.dbe_npc.animation_editor.action.delete_confirm.cancel")) {
                minecraft?.setScreen(editorScreen)
            }.bounds(panelX + 32 + buttonWidth, panelY + 68, buttonWidth, 20).build(),
        )
    }

    private fun submit() {
        if (deleteAction.asBoolean) {
            minecraft?.setScreen(editorScreen)
        } else {
            // The translation is resolved to a plain string when the delete fails and kept, since
            // render draws errorMessage as text.
            errorMessage = Component.translatable("screen.dbe_npc.animation_editor.action.delete_confirm.failed").string
        }
    }

    /**
     * Escape goes back to the editor screen rather than closing to the game.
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
        super.render(graphics, mouseX, mouseY, partialTick)
        graphics.drawCenteredString(font, title, width / 2, panelY + 18, 0xFFFFFFFF.toInt())
        graphics.drawCenteredString(
            font,
            Component.translatable("screen.dbe_npc.animation_editor.action.delete_confirm.message", actionId),
            width / 2,
            panelY + 42,
            0xFFB8BEC9.toInt(),
        )
        // errorMessage starts empty, so nothing shows until a delete fails. The line sits at
        // panelY+94, under the buttons.
        if (errorMessage.isNotBlank()) {
            graphics.drawCenteredString(font, errorMessage, width / 2, panelY + 94, 0xFFFF7777.toInt())
        }
    }

    private companion object {
        const val PANEL_HEIGHT = 120
    }
}
