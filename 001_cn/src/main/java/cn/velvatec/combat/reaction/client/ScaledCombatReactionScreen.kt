/*
 * Lets subclasses lay out and draw in a virtual canvas of bounded size while the real window can
 * be any size. init turns the window's GUI scale into geometry through CombatReactionScreenLayout.
 * render applies that geometry as a translate-and-scale pose, and each mouse handler maps real
 * coordinates back through the same offset and scale. Every entry point runs inside withCanvas, so
 * code reading width and height sees canvas dimensions.
 */
package cn.velvatec.combat.reaction.client

import com.mojang.blaze3d.platform.Window
import net.minecraft.client.gui.GuiGraphics
import net.minecraft.client.gui.screens.Screen
import net.minecraft.network.chat.Component

/**
 * 将战斗反应屏幕的原始 GUI 坐标映射到虚拟画布，并统一等比缩放、居中显示。
 *
 * 该类只负责坐标空间与渲染变换；子类仍在虚拟画布坐标中定义控件和绘制内容。
 * 画布以外的空白区域由本类统一填充背景色。
 */
abstract class ScaledCombatReactionScreen(
    title: Component,
    private val maxCanvasWidth: Int,
    private val maxCanvasHeight: Int,
) : Screen(title) {

    /**
     * Replaced on every init; render and the coordinate converters read whatever value is current.
     */
    private var geometry = CombatReactionScreenGeometry(1.0, 1, 1, 0.0, 0.0)
    /**
     * Marks that width and height currently hold canvas sizes, so nested withCanvas calls skip the
     * swap.
     */
    private var canvasActive = false

    final override fun init() {
        super.init()

        val window = minecraft?.window
        val guiScale = if (window == null) {
            1.0
        } else {
            // Physical pixels per GUI unit, for example 1920 / 480 = 4.0; coerceAtLeast(1) keeps
            // the divisor non-zero.
            window.width.toDouble() / window.guiScaledWidth.coerceAtLeast(1)
        }
        geometry = CombatReactionScreenLayout.calculate(
            screenWidth = width,
            screenHeight = height,
            guiScale = guiScale,
            maxCanvasWidth = maxCanvasWidth,
            maxCanvasHeight = maxCanvasHeight,
        )
        withCanvas {
            initCanvas()
        }
    }

    /**
     * 在虚拟画布尺寸下创建控件。由 [init] 调用；[rebuildCanvas] 在 widget 需要重新创建时也会再次调用它。
     */
    protected abstract fun initCanvas()

    final override fun render(graphics: GuiGraphics, mouseX: Int, mouseY: Int, partialTick: Float) {
        // Filled at the real screen size before the swap, so it covers the margins around the
        // canvas.
        graphics.fill(0, 0, width, height, OUTER_BACKGROUND)
        val currentGeometry = geometry
        graphics.pose().pushPose()
        graphics.pose().translate(currentGeometry.offsetX.toFloat(), currentGeometry.offsetY.toFloat(), 0.0f)
        graphics.pose().scale(currentGeometry.scale.toFloat(), currentGeometry.scale.toFloat(), 1.0f)
        try {
            withCanvas {
                val canvasMouseX = toCanvasX(mouseX.toDouble()).toInt()
                val canvasMouseY = toCanvasY(mouseY.toDouble()).toInt()
                renderCanvas(graphics, canvasMouseX, canvasMouseY, partialTick)
                super.render(graphics, canvasMouseX, canvasMouseY, partialTick)
            }
        } finally {
            // Popped in finally so an exception from subclass drawing cannot leave the pose stack
            // unbalanced.
            graphics.pose().popPose()
        }
    }

    /**
     * 在虚拟画布内绘制所有界面内容。不要在该方法中主动调用 `super.render`；
     * 外层渲染器会接着用同一画布尺寸运行 Minecraft widget 管线并传入转换后的鼠标坐标。
     * 这样既能统一处理居中变换，又不会破坏仍依赖 `Screen.width` 的既有控件定位逻辑。
     */
    protected abstract fun renderCanvas(graphics: GuiGraphics, mouseX: Int, mouseY: Int, partialTick: Float)

    final override fun mouseClicked(mouseX: Double, mouseY: Double, button: Int): Boolean =
        withCanvas { super.mouseClicked(toCanvasX(mouseX), toCanvasY(mouseY), button) }

    final override fun mouseReleased(mouseX: Double, mouseY: Double, button: Int): Boolean =
        withCanvas { super.mouseReleased(toCanvasX(mouseX), toCanvasY(mouseY), button) }

    final override fun mouseDragged(
        mouseX: Double,
        mouseY: Double,
        button: Int,
        dragX: Double,
        dragY: Double,
    ): Boolean = withCanvas {
        // Drag deltas are relative, so they are only divided by scale, with no offset subtracted.
        super.mouseDragged(
            toCanvasX(mouseX),
            toCanvasY(mouseY),
            button,
            dragX / geometry.scale,
            dragY / geometry.scale,
        )
    }

    final override fun mouseScrolled(mouseX: Double, mouseY: Double, scrollX: Double, scrollY: Double): Boolean =
        withCanvas {
            mouseScrolledCanvas(toCanvasX(mouseX), toCanvasY(mouseY), scrollX, scrollY)
        }

    protected open fun mouseScrolledCanvas(
        mouseX: Double,
        mouseY: Double,
        scrollX: Double,
        scrollY: Double,
    ): Boolean = super.mouseScrolled(mouseX, mouseY, scrollX, scrollY)

    /** 清除并重建 vanilla widget。 */
    protected fun rebuildCanvas() {
        // Cleared first so that initCanvas does not add a second copy of every widget.
        clearWidgets()
        withCanvas { initCanvas() }
    }

    /**
     * This is the inverse of the render transform: with offsetX 100 and scale 2, a real x of 300
     * becomes canvas x 100.
     */
    private fun toCanvasX(value: Double): Double = (value - geometry.offsetX) / geometry.scale

    private fun toCanvasY(value: Double): Double = (value - geometry.offsetY) / geometry.scale

    // 临时把 width/height 替换为画布尺寸执行 block，结束后恢复实际尺寸
    private inline fun <T> withCanvas(block: () -> T): T {
        // In a nested call the outer call owns the restore, and saving now would capture canvas
        // sizes as the real ones.
        if (canvasActive) return block()

        val previousWidth = width
        val previousHeight = height
        canvasActive = true
        width = geometry.canvasWidth
        height = geometry.canvasHeight
        try {
            return block()
        } finally {
            width = previousWidth
            height = previousHeight
            canvasActive = false
        }
    }

    companion object {
        private const val OUTER_BACKGROUND = 0xFF0D1015.toInt()
    }
}
