/*
 * A dialog that edits a display name and a local id and hands both to renameAction. renameAction
 * returns null on success or an error text to show. init builds the widgets and render draws the
 * panel; both compute the same centred layout, so the two calculations have to stay alike. Cancel,
 * close, success and unchanged input all lead back by showing editorScreen again.
 */
package cn.velvatec.npc.client.gui.screen.animation_editor

import net.minecraft.client.gui.GuiGraphics
import net.minecraft.client.gui.components.Button
import net.minecraft.client.gui.components.EditBox
import net.minecraft.client.gui.screens.Screen
import net.minecraft.network.chat.Component
import org.lwjgl.glfw.GLFW

/** Rename the selected project resource and optionally edit its project-local id. */
internal class AnimationEditorNotificationRenameScreen(
    private val editorScreen: Screen,
    private val currentName: String,
    private val currentLocalId: String,
    private val localIdEditable: Boolean,
    private val renameAction: (name: String, localId: String) -> String?,
) : Screen(Component.translatable("screen.dbe_npc.animation_editor.notification.rename.title")) {
    private lateinit var nameField: EditBox
    private lateinit var localIdField: EditBox
    private var errorMessage: String = ""

    override fun init() {
        // The panel is at most 360 wide and shrinks to leave 12 on each side, never going below 1;
        // for example, a window 300 wide gives 276. render repeats this calculation.
        val panelWidth = minOf(360, (width - 24).coerceAtLeast(1))
        val panelHeight = PANEL_HEIGHT
        val left = (width - panelWidth) / 2
        val top = (height - panelHeight) / 2
        nameField = EditBox(font, left + 16, top + 48, panelWidth - 32, 20, Component.empty()).apply {
            setMaxLength(128)
            value = currentName
        }
        addRenderableWidget(nameField)
        localIdField = EditBox(font, left + 16, top + 88, panelWidth - 32, 20, Component.empty()).apply {
            setMaxLength(128)
            value = currentLocalId
            // A read-only local id field still supplies its value to submit, where it then equals
            // currentLocalId.
            setEditable(localIdEditable)
        }
        addRenderableWidget(localIdField)
        setInitialFocus(nameField)
        // The two buttons share the width left after two 16 margins and a 16 gap. For example, a
        // panelWidth of 360 gives 156 each, with the second button starting at left + 188.
        val buttonWidth = (panelWidth - 48) / 2
        addRenderableWidget(
            Button.builder(Component.translatable("screen.dbe_npc.animation_editor.notification.rename.confirm")) { submit() }
                .bounds(left + 16, top + 120, buttonWidth, 20)
                .build(),
        )
        addRenderableWidget(
            Button.builder(Component.translatable("screen.dbe_npc.animation_editor.notification.rename.cancel")) {
                minecraft?.setScreen(editorScreen)
            }.bounds(left + 32 + buttonWidth, top + 120, buttonWidth, 20)
                .build(),
        )
    }

    /**
     * Enter on either the main key or the keypad key submits and consumes the event, whichever
     * widget has focus.
     */
    override fun keyPressed(keyCode: Int, scanCode: Int, modifiers: Int): Boolean = when (keyCode) {
        GLFW.GLFW_KEY_ENTER, GLFW.GLFW_KEY_KP_ENTER -> {
            submit()
            true
        }
        else -> super.keyPressed(keyCode, scanCode, modifiers)
    }

    /**
     * Escape and other close requests go back to the editor screen.
     */
    override fun onClose() {
        minecraft?.setScreen(editorScreen)
    }

    override fun render(graphics: GuiGraphics, mouseX: Int, mouseY: Int, partialTick: Float) {
        renderBackground(graphics, mouseX, mouseY, partialTick)
        val panelWidth = minOf(360, (width - 24).coerceAtLeast(1))
        val panelHeight = PANEL_HEIGHT
        val left = (width - panelWidth) / 2
        val top = (height - panelHeight) / 2
        // The panel fill and outline are drawn before super.render so the widgets appear on top of
        // them. The title, labels and error text are drawn afterwards.
        graphics.fill(left, top, left + panelWidth, top + panelHeight, 0xE8181A1F.toInt())
        graphics.renderOutline(left, top, panelWidth, panelHeight, 0xFF555B66.toInt())
        super.render(graphics, mouseX, mouseY, partialTick)
        graphics.drawCenteredString(font, title, width / 2, top + 16, 0xFFFFFFFF.toInt())
        graphics.drawString(font, Component.translatable("screen.dbe_npc.animation_editor.notification.rename.name"), left + 16, top + 34, 0xFFB8BEC9.toInt(), false)
        graphics.drawString(font, Component.translatable("screen.dbe_npc.animation_editor.notification.rename.local_id"), left + 16, top + 74, 0xFFB8BEC9.toInt(), false)
        if (errorMessage.isNotBlank()) {
            // Shown until a later submit sets a different message or the dialog closes.
            graphics.drawCenteredString(font, errorMessage, width / 2, top + 148, 0xFFFF7777.toInt())
        }
    }

    /**
     * A blank name or id stops with an inline message before renameAction runs. Input equal to the
     * starting values closes the dialog without calling renameAction.
     */
    private fun submit() {
        val name = nameField.value.trim()
        if (name.isBlank()) {
            errorMessage = Component.translatable("screen.dbe_npc.animation_editor.notification.rename.empty").string
            return
        }
        val localId = localIdField.value.trim()
        if (localId.isBlank()) {
            errorMessage = Component.translatable("screen.dbe_npc.animation_editor.notification.rename.id_empty").string
            return
        }
        if (name == currentName && localId == currentLocalId) {
            minecraft?.setScreen(editorScreen)
            return
        }
        val failure = renameAction(name, localId)
        if (failure == null) {
            minecraft?.setScreen(editorScreen)
        } else {
            // An empty error text from renameAction falls back to the generic failure message.
            errorMessage = failure.ifBlank {
                Component.translatable("screen.dbe_npc.animation_editor.notification.rename.failed").string
            }
        }
    }

    private companion object {
        const val PANEL_HEIGHT = 172
    }
}
