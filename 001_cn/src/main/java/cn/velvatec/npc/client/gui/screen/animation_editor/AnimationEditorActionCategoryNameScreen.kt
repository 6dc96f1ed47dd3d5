/*
 * Modal dialog that asks for an action category name. It creates a category when currentName is
 * null and otherwise renames one, with the field prefilled. Submitting trims the text, rejects
 * blank input locally, then passes the name to saveCategory. A null result means success and
 * returns to the editor screen, and any other string is shown as the error. Cancel, Escape and a
 * successful save all go back to the editor, and init and render share the panel formulas, so both
 * must change together.
 */
package cn.velvatec.npc.client.gui.screen.animation_editor

import kotlin.math.min

import net.minecraft.client.gui.GuiGraphics
import net.minecraft.client.gui.components.Button
import net.minecraft.client.gui.components.EditBox
import net.minecraft.client.gui.screens.Screen
import net.minecraft.network.chat.Component
import org.lwjgl.glfw.GLFW

/**
 * A null currentName selects the create title, and any other value selects rename.
 */
class AnimationEditorActionCategoryNameScreen(
    private val editorScreen: Screen,
    private val currentName: String?,
    private val saveCategory: (String) -> String?,
) : Screen(Component.literal(if (currentName == null) aeText("action.category.create") else aeText("action.category.rename"))) {

    private lateinit var nameField: EditBox
    /**
     * Holds the latest failure text. Each failed submit overwrites it, while a successful one
     * leaves the screen.
     */
    private var errorMessage: String = ""

    override fun init() {
        val panelWidth = min(360, (width - 24).coerceAtLeast(1))
        val panelX = (width - panelWidth) / 2
        val panelY = (height - PANEL_HEIGHT) / 2
        nameField = EditBox(
            font,
            panelX + 16,
            panelY + 54,
            panelWidth - 32,
            20,
            Component.empty(),
        ).apply {
            setMaxLength(64)
            value = currentName.orEmpty()
        }
        addRenderableWidget(nameField)
        setInitialFocus(nameField)

        val buttonWidth = (panelWidth - 48) / 2
        addRenderableWidget(
            Button.builder(
                Component.translatable("screen.dbe_npc.animation_editor.notification.rename.confirm"),
            ) { submit() }
                .bounds(panelX + 16, panelY + 88, buttonWidth, 20)
                .build(),
        )
        addRenderableWidget(
            Button.builder(
                Component.translatable("screen.dbe_npc.animation_editor.notification.rename.cancel"),
            ) { minecraft?.setScreen(editorScreen) }
                .bounds(panelX + 32 + buttonWidth, panelY + 88, buttonWidth, 20)
                .build(),
        )
    }

    /**
     * Enter and keypad Enter are handled before super, so they submit from any focused widget,
     * including the cancel button.
     */
    override fun keyPressed(keyCode: Int, scanCode: Int, modifiers: Int): Boolean = when (keyCode) {
        GLFW.GLFW_KEY_ENTER, GLFW.GLFW_KEY_KP_ENTER -> {
            submit()
            true
        }

        else -> super.keyPressed(keyCode, scanCode, modifiers)
    }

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
        graphics.drawCenteredString(font, title, width / 2, panelY + 16, 0xFFFFFFFF.toInt())
        graphics.drawString(font, aeText("action.category.name"), panelX + 16, panelY + 40, 0xFFB8BEC9.toInt(), false)
        if (errorMessage.isNotBlank()) {
            // Drawn at panelY+120, below the buttons that end at panelY+108 and still inside the
            // 144-high panel.
            graphics.drawCenteredString(font, errorMessage, width / 2, panelY + 120, 0xFFFF7777.toInt())
        }
    }

    private fun submit() {
        // Trimming first means a name of only spaces counts as empty, and surrounding spaces never
        // reach saveCategory.
        val name = nameField.value.trim()
        if (name.isBlank()) {
            errorMessage = aeText("action.category.name_empty")
            return
        }
        val failure = saveCategory(name)
        if (failure == null) {
            minecraft?.setScreen(editorScreen)
        } else {
            // A blank failure string from saveCategory still counts as a failure, and the generic
            // save-failed text replaces it so that something is shown.
            errorMessage = failure.ifBlank { aeText("action.category.save_failed") }
        }
    }

    private companion object {
        const val PANEL_HEIGHT = 144
    }
}
