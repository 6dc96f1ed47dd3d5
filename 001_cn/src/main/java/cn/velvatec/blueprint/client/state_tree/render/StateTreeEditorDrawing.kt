/*
 * Draws the state tree editor's graphics into a GuiGraphics: field labels, thick line segments,
 * connection arrow heads and filled circles. The font, pixel scaling and arrow-head length come
 * from injected suppliers, so each call reads their current values. drawLine draws a segment as a
 * filled rectangle that is translated and rotated on the pose stack. drawArrowHead draws two wings
 * with drawLine, first a wider dark outline and then the coloured wings on top.
 */
package cn.velvatec.blueprint.client.state_tree.render

import com.mojang.math.Axis
import net.minecraft.client.gui.Font
import net.minecraft.client.gui.GuiGraphics
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * 编辑画面绘图工具
 *
 * 只处理字体绘制、线段、连接箭头和少量几何图形，不保存业务状态。
 */
internal class StateTreeEditorDrawing(
    private val font: () -> Font,
    private val scaledPixel: (Double, Int) -> Int,
    private val arrowHeadLength: () -> Double,
) {

    fun drawFieldLabel(guiGraphics: GuiGraphics, label: String, x: Int, y: Int) {
        // 0xFF9DA7B3：暗色标签文字
        guiGraphics.drawString(font(), label, x, y, -6445133)
    }

    fun drawLine(
        guiGraphics: GuiGraphics,
        x1: Double,
        y1: Double,
        x2: Double,
        y2: Double,
        color: Int,
        thickness: Int,
        minThickness: Int = 1,
    ) {
        val dx = x2 - x1
        val dy = y2 - y1
        val length = hypot(dx, dy)
        // Segments shorter than half a pixel are skipped, because atan2 of a near-zero vector
        // gives no meaningful direction.
        if (length < 0.5) return

        val actualThickness = scaledPixel(thickness.toDouble(), minThickness)
        // Centres the band on the line using integer division: a thickness of 3 gives top -1 and
        // bottom 2, which covers rows -1, 0 and 1.
        val top = -(actualThickness / 2)
        val bottom = top + actualThickness

        // Push and pop keep the translation and rotation local to this one segment.
        guiGraphics.pose().pushPose()
        guiGraphics.pose().translate(x1, y1, 0.0)
        guiGraphics.pose().mulPose(Axis.ZP.rotation(atan2(dy, dx).toFloat()))
        // After the rotation the line lies along local +x. The length is truncated to an int but
        // kept at least 1, so a 0.7 px segment still fills one pixel.
        guiGraphics.fill(0, top, length.toInt().coerceAtLeast(1), bottom, color)
        guiGraphics.pose().popPose()
    }

    fun drawArrowHead(
        guiGraphics: GuiGraphics,
        x1: Double,
        y1: Double,
        x2: Double,
        y2: Double,
        color: Int,
    ) {
        if (hypot(x2 - x1, y2 - y1) < 0.5) return

        val headLength = arrowHeadLength()
        // 0xCC000000：先画半透明黑色描边，再画本色箭头
        drawArrowHeadStroke(guiGraphics, x1, y1, x2, y2, -872415232, headLength + 2.0, 5, 3)
        drawArrowHeadStroke(guiGraphics, x1, y1, x2, y2, color, headLength, 3, 2)
    }

    /**
     * Fills the circle one scanline at a time. With radius 3 and dy 2, half is floor(sqrt(5)) = 2,
     * so columns cx-2 to cx+2 are filled, because the end of fill is exclusive.
     */
    fun drawCircle(guiGraphics: GuiGraphics, cx: Int, cy: Int, radius: Int, color: Int) {
        for (dy in -radius..radius) {
            val half = sqrt((radius * radius - dy * dy).toDouble()).toInt()
            guiGraphics.fill(cx - half, cy + dy, cx + half + 1, cy + dy + 1, color)
        }
    }

    private fun drawArrowHeadStroke(
        guiGraphics: GuiGraphics,
        x1: Double,
        y1: Double,
        x2: Double,
        y2: Double,
        color: Int,
        headLength: Double,
        thickness: Int,
        minThickness: Int,
    ) {
        // The angle points from the start towards the tip, and both wings grow out of the tip at
        // (x2, y2).
        val angle = atan2(y2 - y1, x2 - x1)
        // 箭头两翼相对连线方向偏转约 140.4°
        val left = angle + 2.4504422698000385
        val right = angle - 2.4504422698000385
        drawLine(guiGraphics, x2, y2, x2 + cos(left) * headLength, y2 + sin(left) * headLength, color, thickness, minThickness)
        drawLine(guiGraphics, x2, y2, x2 + cos(right) * headLength, y2 + sin(right) * headLength, color, thickness, minThickness)
    }
}
