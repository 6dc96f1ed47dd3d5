/*
 * Shows a client screen that lists the model indices from ModelSwitchWandItem, highlights the
 * player's current model and lets the player pick another or reset to the default. Drawing,
 * clicking and scrolling all get their geometry from layout(), which is recomputed from width and
 * height on each call, and init places its buttons from the same numbers. Picking a model sends a
 * ModelSwitchPayload to the server, sets it on the local model controller right away and stores it
 * in currentModelIndex so the next frame highlights it. scrollOffset is clamped to 0..maxScroll
 * wherever it is used.
 */
package cn.tallenia.spark_core.item.client

import cn.tallenia.spark_core.animation.IAnimatable
import cn.tallenia.spark_core.animation.model.ModelIndex
import cn.tallenia.spark_core.item.ModelSwitchWandItem
import cn.tallenia.spark_core.item.network.ModelSwitchPayload
import net.minecraft.client.Minecraft
import net.minecraft.client.gui.GuiGraphics
import net.minecraft.client.gui.components.Button
import net.minecraft.client.gui.screens.Screen
import net.minecraft.network.chat.Component
import net.minecraft.sounds.SoundEvents
import net.minecraft.world.entity.player.Player
import net.neoforged.neoforge.network.PacketDistributor

/**
 * 模型切换界面
 * 允许玩家选择并切换他们的模型
 */
class ModelSwitchScreen(
    private val player: Player
) : Screen(Component.translatable("screen.spark_core.model_switch.title")) {

    /**
     * Screen coordinates built by layout(); the list reuses the panel's x and width.
     */
    private data class Layout(
        val panelX: Int,
        val panelY: Int,
        val panelWidth: Int,
        val panelHeight: Int,
        val titleY: Int,
        val currentY: Int,
        val listX: Int,
        val listY: Int,
        val listWidth: Int,
        val listHeight: Int,
        val resetY: Int,
        val closeX: Int
    )

    /**
     * Index of the first visible row, not a pixel offset.
     */
    private var scrollOffset = 0
    /**
     * Row pitch in pixels; each row's fill is 2 px shorter, which leaves a gap between rows.
     */
    private val itemHeight = 24
    private var models: List<ModelIndex> = emptyList()
    /**
     * Null when the player is not an IAnimatable or has no model; render then shows "无".
     */
    private var currentModelIndex: ModelIndex? = null
    
    /**
     * Runs on open and on every resize, so the model list, current index and buttons are rebuilt
     * each time.
     */
    override fun init() {
        super.init()
        
        // 加载所有可用的模型
        models = ModelSwitchWandItem.getAvailableModels()
        
        // 获取当前玩家的模型
        val animatable = player as? IAnimatable<*>
        currentModelIndex = animatable?.modelController?.model?.index
        val layout = layout()
        
        // 添加关闭按钮
        addRenderableWidget(
            Button.builder(Component.literal("×")) { onClose() }
                .bounds(layout.closeX, layout.panelY + 8, 20, 20)
                .build()
        )
        
        // 添加重置按钮
        addRenderableWidget(
            Button.builder(Component.translatable("screen.spark_core.model_switch.reset")) {
                // Uses the player's defaultModelIndex, not an entry from the list.
                resetToDefault()
            }.bounds(layout.listX, layout.resetY, layout.listWidth, 20).build()
        )
    }
    
    override fun render(guiGraphics: GuiGraphics, mouseX: Int, mouseY: Int, partialTick: Float) {
        // 渲染半透明背景
        guiGraphics.fill(0, 0, width, height, 0xC0101010.toInt())

        val layout = layout()
        guiGraphics.fill(
            layout.panelX - 8,
            layout.panelY,
            layout.panelX + layout.panelWidth + 8,
            layout.panelY + layout.panelHeight,
            0xD60D1117.toInt()
        )
        // renderOutline takes a width and height, not corners, so +16 covers the same 8 px
        // overhang on each side as the fill above.
        guiGraphics.renderOutline(
            layout.panelX - 8,
            layout.panelY,
            layout.panelWidth + 16,
            layout.panelHeight,
            0xAA3C4652.toInt()
        )
        
        // 渲染标题
        guiGraphics.drawCenteredString(
            font,
            title,
            width / 2,
            layout.titleY,
            0xFFFFFF
        )
        
        // 渲染当前模型信息
        val currentText = Component.translatable(
            "screen.spark_core.model_switch.current",
            currentModelIndex?.toString() ?: "无"
        )
        guiGraphics.drawString(font, fitText(currentText.string, layout.listWidth), layout.listX, layout.currentY, 0xAAAAAA)
        
        // 渲染模型列表背景
        val panelHeight = visibleItemCount() * itemHeight
        // Clamped each frame because a resize changes the visible row count and so the largest
        // allowed offset.
        scrollOffset = scrollOffset.coerceIn(0, maxScroll(visibleItemCount()))
        guiGraphics.fill(
            layout.listX - 2,
            layout.listY - 2,
            layout.listX + layout.listWidth + 2,
            layout.listY + panelHeight + 2,
            0xFF1A1A1A.toInt()
        )
        
        // 渲染模型列表项
        val visibleItems = visibleItemCount()
        // With 10 models, offset 4 and 8 visible rows, rows 4..9 are drawn.
        val endIndex = minOf(scrollOffset + visibleItems, models.size)
        for (i in scrollOffset until endIndex) {
            val model = models[i]
            val y = layout.listY + (i - scrollOffset) * itemHeight
            
            // 当前选中的模型高亮显示
            val isSelected = model == currentModelIndex
            // Both ranges are inclusive, so the hover test includes the row's bottom pixel and the
            // column just right of the list.
            val isHovered = mouseX in layout.listX..(layout.listX + layout.listWidth) && mouseY in y..(y + itemHeight - 2)
            // The selected colour wins over the hover colour.
            val bgColor = when {
                isSelected -> 0xFF4CAF50.toInt()
                isHovered -> 0xFF555555.toInt()
                else -> 0xFF333333.toInt()
            }
            
            // 渲染列表项背景
            guiGraphics.fill(layout.listX, y, layout.listX + layout.listWidth, y + itemHeight - 2, bgColor)
            
            // 渲染模型名称
            val displayName = "${model.type}/${model.location}"
            // The 28 px cut covers the 8 px left padding and the check mark drawn 16 px from the
            // right edge.
            guiGraphics.drawString(font, fitText(displayName, layout.listWidth - 28), layout.listX + 8, y + 7, 0xFFFFFF)
            
            // 如果是当前选中的模型，显示选中标记
            if (isSelected) {
                guiGraphics.drawString(font, "✓", layout.listX + layout.listWidth - 16, y + 7, 0xFFFFFF)
            }
        }
        
        // 渲染滚动条（如果需要）
        if (models.size > visibleItems) {
            // Thumb size is proportional: 5 visible of 20 models in a 120 px list gives 30 px,
            // never less than 20.
            val scrollBarHeight = ((visibleItems.toFloat() / models.size) * panelHeight).toInt().coerceAtLeast(20)
            // The divisor is positive because this branch needs more models than visible rows; at
            // the maximum offset the thumb sits at listY + panelHeight - scrollBarHeight.
            val scrollBarY = layout.listY + ((scrollOffset.toFloat() / (models.size - visibleItems)) * (panelHeight - scrollBarHeight)).toInt()
            // The track sits 4..8 px right of the list, inside the panel's 8 px overhang.
            guiGraphics.fill(layout.listX + layout.listWidth + 4, layout.listY, layout.listX + layout.listWidth + 8, layout.listY + panelHeight, 0xFF222222.toInt())
            guiGraphics.fill(layout.listX + layout.listWidth + 4, scrollBarY, layout.listX + layout.listWidth + 8, scrollBarY + scrollBarHeight, 0xFFAAAAAA.toInt())
        }
        
        // Called last so the close and reset buttons draw over the custom panel.
        super.render(guiGraphics, mouseX, mouseY, partialTick)
    }
    
    override fun mouseClicked(mouseX: Double, mouseY: Double, button: Int): Boolean {
        if (button == 0) {
            // 检查是否点击了模型列表项
            val layout = layout()
            // Only left clicks inside the list's visible rows are handled here; anything else
            // falls through to super, which also covers the buttons.
            if (mouseX in layout.listX.toDouble()..(layout.listX + layout.listWidth).toDouble() &&
                mouseY in layout.listY.toDouble()..(layout.listY + visibleItemCount() * itemHeight).toDouble()) {
                
                // Row = offset + floor((mouseY - listY) / itemHeight); with listY 64, mouseY 100
                // and offset 3 this is row 4.
                val clickedIndex = scrollOffset + ((mouseY - layout.listY) / itemHeight).toInt()
                // Skips clicks on empty rows when there are fewer models than visible rows.
                if (clickedIndex in models.indices) {
                    selectModel(models[clickedIndex])
                    return true
                }
            }
        }
        return super.mouseClicked(mouseX, mouseY, button)
    }
    
    override fun mouseScrolled(mouseX: Double, mouseY: Double, scrollX: Double, scrollY: Double): Boolean {
        val visibleItems = visibleItemCount()
        val maxScroll = maxScroll(visibleItems)
        // A positive scrollY (wheel up) lowers the offset by whole rows; toInt drops fractional
        // deltas, so a delta under 1 does not scroll.
        scrollOffset = (scrollOffset - scrollY.toInt()).coerceIn(0, maxScroll)
        return true
    }

    private fun visibleItemCount(): Int {
        // At least one row is always reported, even on very short screens.
        val availableHeight = layout().listHeight.coerceAtLeast(itemHeight)
        return (availableHeight / itemHeight).coerceAtLeast(1)
    }

    private fun maxScroll(visibleItems: Int): Int {
        return (models.size - visibleItems).coerceAtLeast(0)
    }

    private fun layout(): Layout {
        // Margin is width/18 clamped to 8..24, so a width of 427 gives 23.
        val margin = (width / 18).coerceIn(8, 24)
        // For width 427: 427 - 46 = 381, which is already within 120..520 and above min(160, 381),
        // so the panel is 381 wide.
        val panelWidth = (width - margin * 2).coerceAtLeast(120).coerceAtMost(520).coerceAtLeast(160.coerceAtMost(width - margin * 2))
        val panelX = (width - panelWidth) / 2
        val panelY = 12
        // Reset button sits 44 px above the bottom but no higher than panelY + 96; a height of 240
        // gives 196.
        val resetY = (height - 44).coerceAtLeast(panelY + 96)
        val titleY = panelY + 10
        val currentY = panelY + 31
        val listY = panelY + 52
        // With resetY 196 this is 196 - 64 - 14 = 118, which fits four 24 px rows.
        val listHeight = (resetY - listY - 14).coerceAtLeast(itemHeight)
        // Extends 28 px below the reset button; 196 + 28 - 12 = 212.
        val panelHeight = (resetY + 28 - panelY).coerceAtLeast(120)
        // Close button sits 24 px inside the panel's right edge and is kept on screen.
        val closeX = (panelX + panelWidth - 24).coerceIn(8, (width - 28).coerceAtLeast(8))
        return Layout(
            panelX = panelX,
            panelY = panelY,
            panelWidth = panelWidth,
            panelHeight = panelHeight,
            titleY = titleY,
            currentY = currentY,
            listX = panelX,
            listY = listY,
            listWidth = panelWidth,
            listHeight = listHeight,
            resetY = resetY,
            closeX = closeX
        )
    }

    /**
     * Returns the text unchanged if it fits, otherwise the longest prefix that fits alongside
     * "...".
     */
    private fun fitText(text: String, maxWidth: Int): String {
        if (font.width(text) <= maxWidth) {
            return text
        }
        val ellipsis = "..."
        val ellipsisWidth = font.width(ellipsis)
        val targetWidth = (maxWidth - ellipsisWidth).coerceAtLeast(1)
        return font.plainSubstrByWidth(text, targetWidth) + ellipsis
    }
    
    override fun keyPressed(keyCode: Int, scanCode: Int, modifiers: Int): Boolean {
        // ESC键关闭界面
        if (keyCode == 256) {
            onClose()
            return true
        }
        return super.keyPressed(keyCode, scanCode, modifiers)
    }
    
    /**
     * 选择模型
     */
    private fun selectModel(modelIndex: ModelIndex) {
        // 发送网络包到服务端
        net.neoforged.neoforge.network.PacketDistributor.sendToServer(
            ModelSwitchPayload(modelIndex)
        )
        
        // 本地立即更新模型
        val animatable = player as? IAnimatable<*>
        // Applied locally without waiting for the server; if the player is not an IAnimatable,
        // only the payload is sent.
        animatable?.modelController?.setModel(modelIndex)
        
        currentModelIndex = modelIndex
        player.playSound(net.minecraft.sounds.SoundEvents.UI_BUTTON_CLICK.value(), 0.5f, 1.0f)
    }
    
    /**
     * 重置为默认模型
     */
    private fun resetToDefault() {
        // Unlike selectModel, this does nothing at all, not even send a payload, when the player
        // is not an IAnimatable.
        val animatable = player as? IAnimatable<*> ?: return
        val defaultIndex = animatable.defaultModelIndex
        
        // 发送网络包到服务端
        net.neoforged.neoforge.network.PacketDistributor.sendToServer(
            ModelSwitchPayload(defaultIndex)
        )
        
        animatable.modelController.setModel(defaultIndex)
        currentModelIndex = defaultIndex
        player.playSound(net.minecraft.sounds.SoundEvents.UI_BUTTON_CLICK.value(), 0.5f, 1.0f)
    }
    
    /**
     * The game keeps running while this screen is open.
     */
    override fun isPauseScreen(): Boolean = false
    
    /**
     * Left empty because render fills its own translucent backdrop first.
     */
    override fun renderBackground(guiGraphics: GuiGraphics, mouseX: Int, mouseY: Int, partialTick: Float) {
        // 不渲染默认背景，我们自己处理
    }
    
    companion object {
        /**
         * 打开模型切换界面
         */
        fun open(player: Player) {
            // Replaces whatever screen is currently open.
            Minecraft.getInstance().setScreen(ModelSwitchScreen(player))
        }
    }
}
