/*
 * Shows a modal panel that asks the user to confirm deleting a named notification. Confirm runs
 * deleteAction, and returns to the stored editor screen only when it reports true. On false the
 * screen stays open and shows a failure message. Cancel and onClose both go back to the editor
 * screen without running the action. The panel geometry is computed in init and again in render,
 * so the two must stay in step.
 */
package cn.velvatec.npc.client.gui.screen.animation_editor

import net.minecraft.client.gui.GuiGraphics
import net.minecraft.client.gui.components.Button
import net.minecraft.client.gui.screens.Screen
import net.minecraft.network.chat.Component

internal class AnimationEditorNotificationDeleteConfirmScreen(
    private val editorScreen: Screen,
    private val notificationName: String,
    private val deleteAction: () -> Boolean,
) : Screen(Component.translatable("screen.dbe_npc.animation_editor.notification.delete_confirm.title")) {
    private var errorMessage = ""

    override fun init() {
        // Panel width is at most 360 and keeps 12 units free on each side, never dropping below 1.
        // On a 300-wide screen this gives 300 - 24 = 276.
        val width = minOf(360, width - 24).coerceAtLeast(1)
        // The two buttons share the panel with 16-unit outer margins and a 16-unit gap. At width
        // 360 each is (360 - 48) / 2 = 156.
        val buttonWidth = (width - 48) / 2
        val originX = (this.width - width) / 2
        val originY = (this.height - PANEL_HEIGHT) / 2
        val confirm = Button.builder(
            Component.translatable("screen.dbe_npc.animation_editor.notification.delete_confirm.confirm"),
        ) {
            submit()
        }.bounds(originX + 16, originY + 68, buttonWidth, 20).build()
        addRenderableWidget(confirm)
        setInitialFocus(confirm)
        addRenderableWidget(
            Button.builder(
                Component.translatable("screen.dbe_npc.animation_editor.notification.delete_confirm.cancel"),
            ) {
                minecraft?.setScreen(editorScreen)
            }.bounds(originX + 32 + buttonWidth, originY + 68, buttonWidth, 20).build(),
        )
    }

    override fun render(
        graphics: GuiGraphics,
        mouseX: Int,
        mouseY: Int,
        partialTick: Float,
    ) {
        renderBackground(graphics, mouseX, mouseY, partialTick)
        // This must match the layout in init, or the panel will not frame the buttons.
        val width = minOf(360, width - 24).coerceAtLeast(1)
        val originX = (this.width - width) / 2
        val originY = (this.height - PANEL_HEIGHT) / 2
        graphics.fill(originX, originY, originX + width, originY + PANEL_HEIGHT, 0xE8181A1F.toInt())
        graphics.renderOutline(
            originX,
            originY,
            width,
            PANEL_HEIGHT,
            0xFF555B66.toInt(),
        )
        // Widgets are drawn after the panel fill so the buttons sit on top of it. The text drawn
        // afterwards lands over both.
        super.render(graphics, mouseX, mouseY, partialTick)
        graphics.drawCenteredString(font, title, this.width / 2, originY + 18, 0xFFFFFFFF.toInt())
        graphics.drawCenteredString(
            font,
            Component.translatable(
                "screen.dbe_npc.animation_editor.notification.delete_confirm.message",
                notificationName,
            ),
            this.width / 2,
            originY + 42,
            0xFFB8BEC9.toInt(),
        )
        if (errorMessage.isNotBlank()) {
            graphics.drawCenteredString(
                font,
                errorMessage,
                this.width / 2,
                originY + 94,
                0xFFFF7777.toInt(),
            )
        }
    }

    override fun onClose() {
        minecraft?.setScreen(editorScreen)
    }

    private fun submit() {
        // After a failed delete, errorMessage stays non-blank for the life of this screen. It is
        // drawn at originY + 94, just below the buttons, which end at originY + 88.
        if (deleteAction()) {
            minecraft?.setScreen(editorScreen)
            return
        }
        errorMessage = Component.translatable(
            "screen.dbe_npc.animation_editor.notification.delete_confirm.failed",
        ).string
    }

    private companion object {
        const val PANEL_HEIGHT = 120
    }
}
