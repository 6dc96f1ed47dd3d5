/*
 * Shows a centered modal panel with one text field and confirm and cancel buttons for entering a
 * new action id. init places the widgets and render redraws the panel from the same width and
 * height formula, so the two must stay in step. Submitting, by the confirm button or Enter, trims
 * the input and rejects blank input with an inline message. Otherwise it passes the input to the
 * renameAction callback, where a null result means success and any string is shown as the error.
 */
package cn.velvatec.npc.client.gui.screen.animation_editor

import net.minecraft.client.gui.GuiGraphics
import net.minecraft.client.gui.components.Button
import net.minecraft.client.gui.components.EditBox
import net.minecraft.client.gui.screens.Screen
import net.minecraft.network.chat.Component
import org.lwjgl.glfw.GLFW

/**
 * 重命名 Action id 的模态窗口。
 *
 * 重命名成功、id 未改变、取消或关闭时回到 `editorScreen`；重命名失败时留在本窗口并显示错误信息。
 */
internal class AnimationEditorActionRenameScreen(
    private val editorScreen: Screen,
    private val currentActionId: String,
    private val renameAction: (String) -> String?,
) : Screen(Component.literal(aeText("command.rename") + " Action")) {

    /**
     * Created in init; submit reads it, so submit must not run before init.
     */
    private lateinit var idField: EditBox
    /**
     * Empty means no error is shown; submit sets it and render draws it below the buttons.
     */
    private var errorMessage: String = ""

    override fun init() {
        // The panel is at most 360 wide with 12 px left on each side, and coerceAtLeast(1) keeps
        // it positive on tiny screens; e.g. a width of 300 gives 276.
        val panelWidth = minOf(360, (width - 24).coerceAtLeast(1))
        val panelX = (width - panelWidth) / 2
        val panelY = (height - PANEL_HEIGHT) / 2

        idField = EditBox(font, panelX + 16, panelY + 54, panelWidth - 32, 20, Component.empty()).apply {
            setMaxLength(128)
            // Prefilled with the current id, so confirming without edits returns straight to the
            // editor.
            value = currentActionId
        }
        addRenderableWidget(idField)
        setInitialFocus(idField)

        // Two buttons share the width minus 16 px side margins and a 16 px gap; e.g. a 360 panel
        // gives 156 each, with the second starting at panelX + 188.
        val buttonWidth = (panelWidth - 48) / 2
        addRenderableWidget(
            Button.builder(Component.translatable("screen.dbe_npc.animation_editor.notification.rename.confirm")) { submit() }
                .bounds(panelX + 16, panelY + 88, buttonWidth, 20).build(),
        )
        addRenderableWidget(
            Button.builder(Component.translatable("screen.dbe_npc.animation_editor.notification.rename.cancel")) {
                minecraft?.setScreen(editorScreen)
            }.bounds(panelX + 32 + buttonWidth, panelY + 88, buttonWidth, 20).build(),
        )
    }

    /**
     * Either Enter key submits and consumes the key press; other keys go to the default handling.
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
        val panelWidth = minOf(360, (width - 24).coerceAtLeast(1))
        val panelX = (width - panelWidth) / 2
        val panelY = (height - PANEL_HEIGHT) / 2
        graphics.fill(panelX, panelY, panelX + panelWidth, panelY + PANEL_HEIGHT, 0xE8181A1F.toInt())
        graphics.renderOutline(panelX, panelY, panelWidth, PANEL_HEIGHT, 0xFF555B66.toInt())
        // Widgets are drawn after the panel fill so they appear on top of it.
        super.render(graphics, mouseX, mouseY, partialTick)
        graphics.drawCenteredString(font, title, width / 2, panelY + 16, -1)
        graphics.drawString(
            font,
            Component.translatable("screen.dbe_npc.animation_editor.notification.rename.name"),
            panelX + 16,
            panelY + 40,
            0xFFB8BEC9.toInt(),
            false,
        )
        if (errorMessage.isNotBlank()) {
            graphics.drawCenteredString(font, errorMessage, width / 2, panelY + 120, 0xFFFF7777.toInt())
        }
    }

    private fun submit() {
        val nextActionId = idField.value.trim()
        if (nextActionId.isBlank()) {
            errorMessage = Component.translatable("screen.dbe_npc.animation_editor.notification.rename.empty").string
            return
        }
        // An unchanged id skips the rename callback entirely.
        if (nextActionId == currentActionId) {
            minecraft?.setScreen(editorScreen)
            return
        }
        val failure = renameAction(nextActionId)
        if (failure == null) {
            minecraft?.setScreen(editorScreen)
        } else {
            // A blank failure string is replaced by the generic failure text, so the user always
            // sees why the window stayed open.
            errorMessage = failure.ifBlank {
                Component.translatable("screen.dbe_npc.animation_editor.notification.rename.failed").string
            }
        }
    }

    private companion object {
        const val PANEL_HEIGHT = 144
    }
}
