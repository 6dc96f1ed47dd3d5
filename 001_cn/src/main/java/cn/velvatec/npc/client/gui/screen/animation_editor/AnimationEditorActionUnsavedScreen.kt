/*
 * Presents a three-way choice for unsaved action changes in a centered panel. Save and discard run
 * their BooleanSupplier callbacks: true switches to returnScreen and then runs afterResolved,
 * while false falls back to the editor. Continue and closing both return to the editor. init and
 * render each derive the panel size from the screen width and switch to a stacked layout below 360
 * px, so their formulas must agree.
 */
package cn.velvatec.npc.client.gui.screen.animation_editor

import java.util.function.BooleanSupplier
import net.minecraft.client.gui.GuiGraphics
import net.minecraft.client.gui.components.Button
import net.minecraft.client.gui.screens.Screen
import net.minecraft.network.chat.Component

/**
 * 未保存 Action 的确认窗口：保存并退出、放弃并退出或继续编辑。
 * 保存或放弃失败、继续编辑以及关闭时都回到编辑器；成功时切到 `returnScreen` 并执行 `afterResolved`。
 */
internal class AnimationEditorActionUnsavedScreen(
    private val editorScreen: Screen,
    private val returnScreen: Screen?,
    private val saveAndClose: BooleanSupplier,
    private val discardAndClose: BooleanSupplier,
    private val afterResolved: Runnable? = null,
) : Screen(Component.translatable("screen.dbe_npc.animation_editor.action.unsaved.title")) {

    override fun init() {
        val panelWidth = minOf(392, (width - 24).coerceAtLeast(1))
        // Below 360 px the three buttons stack vertically at full width; otherwise they sit side
        // by side.
        val compact = panelWidth < 360
        val panelHeight = if (compact) 160 else 104
        val panelX = (width - panelWidth) / 2
        val panelY = (height - panelHeight) / 2
        val gap = 8
        // Wide layout example: a 392 panel gives (392 - 40 - 16) / 3 = 112 per button with 8 px
        // gaps; compact mode uses the panel width minus 12 px margins.
        val buttonWidth = if (compact) {
            (panelWidth - 24).coerceAtLeast(1)
        } else {
            (panelWidth - 40 - gap * 2) / 3
        }
        val startX = if (compact) panelX + 12 else panelX + 20
        val startY = panelY + 68
        // Only one of stepX and stepY is nonzero, so button i is offset by i steps along a single
        // axis; compact rows are 26 apart and end inside the 160-tall panel.
        val stepX = if (compact) 0 else buttonWidth + gap
        val stepY = if (compact) 26 else 0

        addRenderableWidget(
            Button.builder(Component.translatable("screen.dbe_npc.animation_editor.action.unsaved.save_exit")) {
                // The callback runs before any screen switch, so it still sees this screen as
                // current.
                if (saveAndClose.asBoolean) finishResolvedAction() else minecraft?.setScreen(editorScreen)
            }.bounds(startX, startY, buttonWidth, 20).build(),
        )
        addRenderableWidget(
            Button.builder(Component.translatable("screen.dbe_npc.animation_editor.action.unsaved.discard_exit")) {
                if (discardAndClose.asBoolean) finishResolvedAction() else minecraft?.setScreen(editorScreen)
            }.bounds(startX + stepX, startY + stepY, buttonWidth, 20).build(),
        )
        addRenderableWidget(
            Button.builder(Component.translatable("screen.dbe_npc.animation_editor.action.unsaved.continue_editing")) {
                minecraft?.setScreen(editorScreen)
            }.bounds(startX + stepX * 2, startY + stepY * 2, buttonWidth, 20).build(),
        )
    }

    override fun onClose() {
        minecraft?.setScreen(editorScreen)
    }

    private fun finishResolvedAction() {
        // The screen switches first and afterResolved runs afterwards, so that callback sees
        // returnScreen as current.
        minecraft?.setScreen(returnScreen)
        afterResolved?.run()
    }

    override fun render(
        guiGraphics: GuiGraphics,
        mouseX: Int,
        mouseY: Int,
        partialTick: Float,
    ) {
        renderBackground(guiGraphics, mouseX, mouseY, partialTick)
        val panelWidth = minOf(392, (width - 24).coerceAtLeast(1))
        val compact = panelWidth < 360
        val panelHeight = if (compact) 160 else 104
        val panelX = (width - panelWidth) / 2
        val panelY = (height - panelHeight) / 2
        guiGraphics.fill(panelX, panelY, panelX + panelWidth, panelY + panelHeight, 0xE8181A1F.toInt())
        guiGraphics.renderOutline(panelX, panelY, panelWidth, panelHeight, 0xFF555B66.toInt())
        guiGraphics.drawCenteredString(
            font,
            title,
            width / 2,
            panelY + 18,
            -1,
        )
        guiGraphics.drawCenteredString(
            font,
            Component.translatable("screen.dbe_npc.animation_editor.action.unsaved.message"),
            width / 2,
            panelY + 40,
            0xFFB8BEC9.toInt(),
        )
        // Widgets are drawn last so the buttons sit above the panel fill and text.
        super.render(guiGraphics, mouseX, mouseY, partialTick)
    }
}
