/*
 * Draws one parent-state frame at screen coordinates the caller has already worked out. It paints
 * a translucent body, a darker header band, a stroke chosen by selection and entry status, the
 * fitted title, and an entry badge when the node is an entry. Text fitting and border drawing come
 * in as lambdas, so the caller's own helpers do that work.
 */
package cn.velvatec.blueprint.client.state_tree.parent

import cn.velvatec.blueprint.client.state_tree.support.StateTreeEditorLabels
import cn.velvatec.state_tree.authoring.StateTreeEditorNode
import net.minecraft.client.gui.Font
import net.minecraft.client.gui.GuiGraphics

internal object StateTreeParentFrameRenderer {
    fun render(
        guiGraphics: GuiGraphics,
        font: Font,
        node: StateTreeEditorNode,
        x: Int,
        y: Int,
        w: Int,
        h: Int,
        selected: Boolean,
        stateTreeEntry: Boolean,
        parentEntry: Boolean,
        zoom: Double,
        title: String,
        fitText: (String, Int) -> String,
        border: (GuiGraphics, Int, Int, Int, Int, Int) -> Unit,
        borderThick: (GuiGraphics, Int, Int, Int, Int, Int) -> Unit
    ) {
        // Selection outranks entry status for the stroke colour, while the fills below follow only
        // the entry flags.
        val stroke = when {
            selected -> 0xFFFB923C.toInt()
            stateTreeEntry -> 0xFFD45A5A.toInt()
            parentEntry -> 0xFF60A5FA.toInt()
            else -> 0xFF777777.toInt()
        }
        // The fills are ARGB values with a low alpha, so both body and header stay translucent.
        // State-tree entry takes priority over parent entry.
        val fill = if (stateTreeEntry) 0x33271212 else if (parentEntry) 0x33121D2E else 0x22151515
        val headerFill = if (stateTreeEntry) 0x77271212 else if (parentEntry) 0x77121D2E else 0x66151515
        guiGraphics.fill(x, y, x + w, y + h, fill)
        // The header band is a fixed 22 pixels tall and does not change with zoom.
        guiGraphics.fill(x, y, x + w, y + 22, headerFill)

        if (selected) {
            // The selection halo is drawn one pixel outside the frame, before the main stroke.
            border(guiGraphics, x - 1, y - 1, w + 2, h + 2, 0x55FB923C)
        }
        border(guiGraphics, x, y, w, h, stroke)

        // The title gets the frame width minus 8 pixels of padding on each side, but never less
        // than 12 pixels.
        val label = fitText(title, (w - 16).coerceAtLeast(12))
        guiGraphics.drawString(font, label, x + 8, y + 7, 0xFFE6EEF7.toInt(), false)

        if (stateTreeEntry) {
            // The badge sits just below the 22-pixel header. The two entry kinds share the label
            // but use different fill and stroke colours.
            renderBadge(guiGraphics, font, StateTreeEditorLabels.text("canvas.entry_badge"), x + 4, y + 25, zoom, 0xFF7F1D1D.toInt(), 0xFFE5E5E5.toInt(), border)
        } else if (parentEntry) {
            renderBadge(guiGraphics, font, StateTreeEditorLabels.text("canvas.entry_badge"), x + 4, y + 25, zoom, 0xFF1D4E7F.toInt(), 0xFFB9D8FF.toInt(), border)
        }
    }

    private fun renderBadge(
        guiGraphics: GuiGraphics,
        font: Font,
        label: String,
        x: Int,
        y: Int,
        zoom: Double,
        fill: Int,
        stroke: Int,
        border: (GuiGraphics, Int, Int, Int, Int, Int) -> Unit
    ) {
        // The badge shrinks with zoom down to 0.45 but never grows past its natural size.
        // Translating before scaling keeps x and y in screen space, while the 11-pixel-high box is
        // drawn in local coordinates.
        val scale = zoom.coerceIn(0.45, 1.0).toFloat()
        val baseWidth = font.width(label) + 6
        guiGraphics.pose().pushPose()
        guiGraphics.pose().translate(x.toDouble(), y.toDouble(), 0.0)
        guiGraphics.pose().scale(scale, scale, 1.0f)
        guiGraphics.fill(0, 0, baseWidth, 11, fill)
        border(guiGraphics, 0, 0, baseWidth, 11, stroke)
        guiGraphics.drawString(font, label, 3, 2, 0xFFFFFFFF.toInt(), false)
        // Restores the pose so that later drawing is not translated or scaled.
        guiGraphics.pose().popPose()
    }
}
