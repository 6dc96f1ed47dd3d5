/*
 * Draws one frame of the state tree editor canvas. It fills the background, then draws the grid,
 * watermark and drag-selection box, then the nodes and transitions, then the overlays. Every
 * document, selection and drag value comes from a lambda that is called again each time it is
 * needed, so the renderer holds no state of its own and always shows the current editor state. The
 * injected geometry object converts world coordinates to screen pixels for each shape. The draw
 * order inside render decides what covers what, so reordering its calls changes which elements
 * stay visible.
 */
package cn.velvatec.blueprint.client.state_tree.render

import cn.velvatec.blueprint.client.state_tree.canvas.StateTreeCanvasGeometry
import cn.velvatec.blueprint.client.state_tree.model.StateTreeNodePortKind
import cn.velvatec.blueprint.client.state_tree.model.StateTreeSelectionBox
import cn.velvatec.blueprint.client.state_tree.model.StateTreeTransitionDrag
import cn.velvatec.blueprint.client.state_tree.parent.StateTreeParentFrameRenderer
import cn.velvatec.blueprint.client.state_tree.support.StateTreeEditorDisplayScale
import cn.velvatec.blueprint.client.state_tree.support.StateTreeEditorLabels
import cn.velvatec.state_tree.authoring.StateTreeAuthoringDocument
import cn.velvatec.state_tree.authoring.StateTreeEditorElementKind
import cn.velvatec.state_tree.authoring.StateTreeEditorNode
import cn.velvatec.state_tree.authoring.StateTreeEditorTransition
import cn.velvatec.state_tree.authoring.StateTreeNodeKind
import cn.velvatec.state_tree.authoring.parent.StateTreeParentStateRules

import com.mojang.math.Axis

import net.minecraft.client.gui.Font
import net.minecraft.client.gui.GuiGraphics

import kotlin.math.PI
import kotlin.math.max
import kotlin.math.min

/**
 * The constructor takes getters rather than values so that pans, zooms, selection changes and
 * document edits appear on the next frame without rebuilding the renderer. topBar and statusBar
 * are pixel heights that bound the canvas at the top and bottom.
 */
internal class StateTreeCanvasRenderer(
    private val document: () -> StateTreeAuthoringDocument,
    private val font: () -> Font,
    private val geometry: StateTreeCanvasGeometry,
    private val drawing: StateTreeEditorDrawing,
    private val canvasLeft: () -> Int,
    private val screenWidth: () -> Int,
    private val screenHeight: () -> Int,
    private val displayScale: () -> Double,
    private val selectedKind: () -> StateTreeEditorElementKind,
    private val selectedId: () -> String,
    private val selectedNodeIds: () -> Set<String>,
    private val selectedTransition: () -> StateTreeEditorTransition?,
    private val transitionDrag: () -> StateTreeTransitionDrag?,
    private val selectionBox: () -> StateTreeSelectionBox?,
    private val nodeCanvasTitle: (StateTreeEditorNode) -> String,
    private val taskSummary: (StateTreeEditorNode) -> String,
    private val transitionLabel: (StateTreeEditorTransition) -> String,
    private val fitText: (String, Int) -> String,
    private val border: (GuiGraphics, Int, Int, Int, Int, Int) -> Unit,
    private val borderThick: (GuiGraphics, Int, Int, Int, Int, Int) -> Unit,
    private val topBar: Int,
    private val statusBar: Int,
    private val gridBackgroundColor: Int,
    private val gridSmallColor: Int,
    private val gridLargeColor: Int,
    private val gridSmallSize: Double,
    private val gridLargeSize: Double,
    private val gridSmallLodThreshold: Double,
    private val gridLargeMinScreenSpacing: Double,
) {
    /**
     * Entry point for each frame. mouseX and mouseY are used only to draw the transition being
     * dragged.
     */
    fun render(guiGraphics: GuiGraphics, mouseX: Int, mouseY: Int) {
        guiGraphics.fill(canvasLeft(), topBar, screenWidth(), screenHeight() - statusBar, gridBackgroundColor)
        val editorScale = displayScale()
        // The scissor rectangle covers only the canvas area, from canvasLeft to the screen's right
        // edge and from below the top bar to above the status bar. Its bounds pass through the
        // display-scale helpers, so grid lines and shapes that spill past the canvas are clipped.
        guiGraphics.enableScissor(
            StateTreeEditorDisplayScale.scissorStart(canvasLeft(), editorScale),
            StateTreeEditorDisplayScale.scissorStart(topBar, editorScale),
            StateTreeEditorDisplayScale.scissorEnd(screenWidth(), editorScale),
            StateTreeEditorDisplayScale.scissorEnd(screenHeight() - statusBar, editorScale),
        )
        // The finally block disables the scissor even if a draw call throws, so later GUI drawing
        // is not left clipped.
        try {
            renderGrid(guiGraphics)
            renderStateTreeWatermark(guiGraphics)
            renderSelectionBox(guiGraphics)
            // Parent frames sit below the transition lines; ordinary nodes and arrow heads are drawn on top.
            document().nodes.filter(geometry::isParentFrame).forEach { renderNode(guiGraphics, it) }
            // Lines are drawn before the ordinary nodes, so node boxes cover the ends of the
            // lines.
            document().transitions.forEach { renderTransition(guiGraphics, it) }
            renderTransitionDrag(guiGraphics, mouseX, mouseY)
            // Ordinary nodes are drawn after the drag preview and the transition lines, so a node
            // body covers any line passing under it.
            document().nodes.filterNot(geometry::isParentFrame).forEach { renderNode(guiGraphics, it) }
            // Arrow heads are drawn in a second pass after the nodes, so a head that touches a
            // node border stays visible.
            document().transitions.forEach { renderTransitionArrow(guiGraphics, it) }
            // The selected transition's label and the stats overlay come last, so nothing on the
            // canvas can hide them.
            renderSelectedTransitionEventLabel(guiGraphics)
            renderBottomOverlay(guiGraphics)
        } finally {
            guiGraphics.disableScissor()
        }
    }

    /**
     * The watermark is anchored at world point (300, 180), so it pans and zooms with the canvas.
     * Its scale is 7 × zoom with a floor of 0.75: zoom 0.5 gives 3.5, and zoom 0.1 gives 0.7,
     * which is raised to 0.75. The text is centred on the anchor by the -textWidth/2 offset in
     * scaled space. The 0x22 alpha keeps it faint behind the other elements.
     */
    private fun renderStateTreeWatermark(guiGraphics: GuiGraphics) {
        val label = document().displayName.ifBlank { "状态树" }
        val p = geometry.worldToScreen(300.0, 180.0)
        val scale = max(7.0 * document().editor.zoom, 0.75)
        val textWidth = font().width(label)
        guiGraphics.pose().pushPose()
        guiGraphics.pose().translate(p.first, p.second, 0.0)
        guiGraphics.pose().scale(scale.toFloat(), scale.toFloat(), 1.0f)
        guiGraphics.drawString(font(), label, -textWidth / 2, 0, 0x22FFFFFF, false)
        guiGraphics.pose().popPose()
    }

    /**
     * The small grid appears only above the zoom threshold. The large grid appears only when its
     * on-screen spacing exceeds the configured minimum, so grid density stays limited when zoomed
     * far out.
     */
    private fun renderGrid(guiGraphics: GuiGraphics) {
        val canvasRight = screenWidth()
        val zoom = document().editor.zoom
        val smallGrid = gridSmallSize * zoom
        if (zoom > gridSmallLodThreshold) {
            drawGridLayer(guiGraphics, smallGrid, gridSmallColor, canvasRight)
        }
        val largeGrid = gridLargeSize * zoom
        if (largeGrid > gridLargeMinScreenSpacing) {
            drawGridLayer(guiGraphics, largeGrid, gridLargeColor, canvasRight)
        }
    }

    private fun drawGridLayer(guiGraphics: GuiGraphics, grid: Double, color: Int, canvasRight: Int) {
        // A guard to the same effect: any layer whose lines would be less than 4 px apart is
        // skipped.
        if (grid < 4.0) return
        // The pan offset modulo the grid size gives the line phase. Kotlin's % keeps the sign of
        // the offset, so a negative offset already starts left of the canvas, and a positive one
        // is moved back one step. Example: canvasLeft 100, offsetX 25, grid 20 gives 25 % 20 = 5,
        // so x = 105, which moves back to 85. Lines then fall at 85, 105, 125 and so on, and the
        // scissor clips the line at 85.
        var x = canvasLeft().toDouble() + (document().editor.offsetX % grid)
        if (x > canvasLeft()) x -= grid
        while (x < canvasRight) {
            guiGraphics.fill(x.toInt(), topBar, x.toInt() + 1, screenHeight() - statusBar, color)
            x += grid
        }
        // The same phase calculation runs vertically against the top bar and offsetY.
        var y = topBar + (document().editor.offsetY % grid)
        if (y > topBar) y -= grid
        while (y < screenHeight() - statusBar) {
            guiGraphics.fill(canvasLeft(), y.toInt(), canvasRight, y.toInt() + 1, color)
            y += grid
        }
    }

    /**
     * The stats badge sits at the bottom left and the document title sits at the bottom right.
     * Both are dark bands 14 px tall, from 18 px to 4 px above the screen bottom, placed from the
     * screen height rather than the canvas bounds.
     */
    private fun renderBottomOverlay(guiGraphics: GuiGraphics) {
        val stats = StateTreeEditorLabels.text("canvas.stats", document().nodes.size, document().transitions.size)
        val statsX = canvasLeft() + 5
        guiGraphics.fill(
            statsX,
            screenHeight() - 18,
            statsX + 5 + font().width(stats),
            screenHeight() - 4,
            0x88000000.toInt(),
        )
        guiGraphics.drawString(font(), stats, statsX + 3, screenHeight() - 15, 0xFFAAAAAA.toInt(), false)
        val name = document().displayName.ifBlank { "状态树" }
        val title = StateTreeEditorLabels.text("canvas.title", name)
        val titleW = font().width(title)
        // The title band is right-aligned. It spans from titleW + 10 to 5 px from the right edge,
        // so the text at titleW + 8 has 3 px of padding on each side.
        guiGraphics.fill(
            screenWidth() - titleW - 10,
            screenHeight() - 18,
            screenWidth() - 5,
            screenHeight() - 4,
            0x88000000.toInt(),
        )
        guiGraphics.drawString(font(), title, screenWidth() - titleW - 8, screenHeight() - 15, 0xFFFFFFFF.toInt(), false)
    }

    /**
     * A node counts as selected when it is the single selected state or appears in the
     * multi-selection set. Parent frames are drawn entirely by StateTreeParentFrameRenderer and
     * then return. Conduits are drawn as diamonds, and every other kind is drawn as a box.
     */
    private fun renderNode(guiGraphics: GuiGraphics, node: StateTreeEditorNode) {
        val p = geometry.worldToScreen(node.x, node.y)
        val w = geometry.screenNodeWidth(node).toInt()
        val h = geometry.screenNodeHeight(node).toInt()
        val x = p.first.toInt()
        val y = p.second.toInt()
        val selected = selectedKind() == StateTreeEditorElementKind.STATE && selectedId() == node.id || node.id in selectedNodeIds()
        if (geometry.isParentFrame(node)) {
            val isStateTreeEntry = StateTreeParentStateRules.isStateTreeEntry(document(), node)
            val isParentEntry = StateTreeParentStateRules.isParentEntry(document(), node)
            StateTreeParentFrameRenderer.render(
                guiGraphics,
                font(),
                node,
                x,
                y,
                w,
                h,
                selected,
                isStateTreeEntry,
                isParentEntry,
                document().editor.zoom,
                nodeCanvasTitle(node),
                fitText,
                border,
                borderThick,
            )
            return
        }
        when {
            node.kind == StateTreeNodeKind.CONDUIT -> renderConduitNode(guiGraphics, x, y, w, h, selected)
            else -> renderStateNode(guiGraphics, node, x, y, w, h, selected)
        }
    }

    private fun renderStateNode(guiGraphics: GuiGraphics, node: StateTreeEditorNode, x: Int, y: Int, w: Int, h: Int, selected: Boolean) {
        val isStateTreeEntry = StateTreeParentStateRules.isStateTreeEntry(document(), node)
        val isParentEntry = StateTreeParentStateRules.isParentEntry(document(), node)
        // For the fill colour, the state-tree entry takes precedence over the parent entry, which
        // takes precedence over FINAL. For the border colour, selection wins over all of these.
        val fill = when {
            isStateTreeEntry -> 0xFF271B1B.toInt()
            isParentEntry -> 0xFF141D2A.toInt()
            node.kind == StateTreeNodeKind.FINAL -> 0xFF241A1E.toInt()
            else -> 0xFF151515.toInt()
        }
        val borderColor = when {
            selected -> 0xFFFB923C.toInt()
            isParentEntry -> 0xFF3B82F6.toInt()
            node.kind == StateTreeNodeKind.FINAL -> 0xFFE5E5E5.toInt()
            else -> 0xFF777777.toInt()
        }
        // A dark copy of the box, offset by 2 px, acts as a drop shadow.
        guiGraphics.fill(x + 2, y + 2, x + w + 2, y + h + 2, 0x99000000.toInt())
        if (selected) {
            // Selected nodes also get a translucent one-pixel halo just outside the normal border.
            border(guiGraphics, x - 1, y - 1, w + 2, h + 2, 0x55FB923C)
        }
        guiGraphics.fill(x, y, x + w, y + h, fill)
        border(guiGraphics, x, y, w, h, borderColor)
        // The title is drawn only when the box is wider than 30 px and tall enough for a line of
        // text plus margin. It is truncated to the width minus 10 and centred on both axes.
        if (w > 30 && h > font().lineHeight + 6) {
            val title = fitText(nodeCanvasTitle(node), w - 10)
            guiGraphics.drawString(font(), title, x + w / 2 - font().width(title) / 2, y + h / 2 - font().lineHeight / 2, -1, false)
        }
        val summary = taskSummary(node)
        // The task summary is shown only above zoom 0.35. It is centred horizontally and placed 14
        // px above the bottom edge.
        if (summary.isNotBlank() && document().editor.zoom > 0.35) {
            val taskText = fitText(summary, w - 12)
            guiGraphics.drawString(font(), taskText, x + w / 2 - font().width(taskText) / 2, y + h - 14, 0xFF9DA7B3.toInt(), false)
        }
        if (node.blueprint != null) {
            val fullBadge = StateTreeEditorLabels.text("canvas.blueprint_badge")
            // The full blueprint badge is used only above zoom 0.85 and when it fits within the
            // node width with 14 px to spare. Otherwise the short label is used.
            val badge = if (document().editor.zoom > 0.85 && w >= font().width(fullBadge) + 14) {
                fullBadge
            } else {
                StateTreeEditorLabels.text("canvas.blueprint_badge_short")
            }
            val badgeScale = nodeBadgeScale()
            // These values predict the badge's on-screen size after renderNodeBadge scales it, so
            // the badge lands in the bottom-right corner with a 4 px inset. The max clamps keep it
            // at least 4 px inside the left and top edges of a small node. Example: zoom 0.5 and a
            // label 20 px wide give badgeW (26 × 0.5) = 13 and badgeH 5, so x is x + w − 17.
            val badgeW = max(((font().width(badge) + 6) * badgeScale).toInt(), 1)
            val badgeH = max((11 * badgeScale).toInt(), 1)
            val badgeX = max(x + w - badgeW - 4, x + 4)
            val badgeY = max(y + h - badgeH - 4, y + 4)
            renderNodeBadge(guiGraphics, badge, badgeX, badgeY, 0xFF123047.toInt(), 0xFF85D7FF.toInt())
        }
        // The entry badge sits in the top-left corner. A state-tree entry gets the red style even
        // if it is also a parent entry.
        if (isStateTreeEntry) {
            renderNodeBadge(guiGraphics, StateTreeEditorLabels.text("canvas.entry_badge"), x + 4, y + 4, 0xFF7F1D1D.toInt(), 0xFFE5E5E5.toInt())
        } else if (isParentEntry) {
            renderNodeBadge(guiGraphics, StateTreeEditorLabels.text("canvas.entry_badge"), x + 4, y + 4, 0xFF1D4E7F.toInt(), 0xFFB9D8FF.toInt())
        }
    }

    /**
     * The badge is laid out in unscaled units (11 px tall, with 3 px text padding) and shrunk by
     * the pose scale about its top-left corner. Callers must therefore size its placement with the
     * same nodeBadgeScale.
     */
    private fun renderNodeBadge(
        guiGraphics: GuiGraphics,
        label: String,
        x: Int,
        y: Int,
        fillColor: Int,
        borderColor: Int,
    ) {
        val scale = nodeBadgeScale().toFloat()
        val badgeW = font().width(label) + 6
        guiGraphics.pose().pushPose()
        guiGraphics.pose().translate(x.toDouble(), y.toDouble(), 0.0)
        guiGraphics.pose().scale(scale, scale, 1.0f)
        guiGraphics.fill(0, 0, badgeW, 11, fillColor)
        border(guiGraphics, 0, 0, badgeW, 11, borderColor)
        guiGraphics.drawString(font(), label, 3, 2, -1, false)
        guiGraphics.pose().popPose()
    }

    /**
     * The badge scale follows zoom but is held between 0.45 and 1.0, so badges shrink when zoomed
     * out and never grow when zoomed in.
     */
    private fun nodeBadgeScale(): Double = document().editor.zoom.coerceIn(0.45, 1.0)

    /**
     * The conduit is drawn as a square of half-size `size` centred on the node and rotated 45°,
     * which turns it into a diamond. size is 36% of the shorter side, with a minimum of 3: w 80
     * and h 50 give 18. The node's title is not drawn.
     */
    private fun renderConduitNode(guiGraphics: GuiGraphics, x: Int, y: Int, w: Int, h: Int, selected: Boolean) {
        val cx = x + w / 2
        val cy = y + h / 2
        val size = max((min(w, h) * 0.36).toInt(), 3)
        guiGraphics.pose().pushPose()
        guiGraphics.pose().translate(cx.toDouble(), cy.toDouble(), 0.0)
        guiGraphics.pose().mulPose(Axis.ZP.rotation((PI / 4.0).toFloat()))
        guiGraphics.fill(-size, -size, size, size, 0xFF151515.toInt())
        borderThick(guiGraphics, -size, -size, size * 2, size * 2, if (selected) 0xFFFB923C.toInt() else 0xFFE5E5E5.toInt())
        guiGraphics.pose().popPose()
    }

    /**
     * Transitions with no computed geometry are skipped. The line stops at the arrow tip point
     * rather than the target, and is 3 px wide when selected and 2 px otherwise. The priority
     * bubble sits at the geometry's label point.
     */
    private fun renderTransition(guiGraphics: GuiGraphics, transition: StateTreeEditorTransition) {
        val transitionGeometry = geometry.transitionGeometry(transition) ?: return
        val ps = geometry.worldToScreen(transitionGeometry.source.first, transitionGeometry.source.second)
        val pt = geometry.worldToScreen(transitionGeometry.target.first, transitionGeometry.target.second)
        val selected = selectedKind() == StateTreeEditorElementKind.TRANSITION && selectedId() == transition.id
        val color = if (selected) 0xFFFB923C.toInt() else 0xFFA0A0A0.toInt()

        val tip = geometry.arrowTipPoint(ps.first, ps.second, pt.first, pt.second)
        drawing.drawLine(guiGraphics, ps.first, ps.second, tip.first, tip.second, color, if (selected) 3 else 2)

        val mpt = geometry.worldToScreen(transitionGeometry.label.first, transitionGeometry.label.second)
        val mx = mpt.first.toInt()
        val my = mpt.second.toInt()
        renderTransitionBubble(guiGraphics, mx, my, transition.priority, selected)
    }

    /**
     * This repeats the endpoint and tip calculation from renderTransition because the arrow heads
     * are drawn in a separate, later pass.
     */
    private fun renderTransitionArrow(guiGraphics: GuiGraphics, transition: StateTreeEditorTransition) {
        val transitionGeometry = geometry.transitionGeometry(transition) ?: return
        val ps = geometry.worldToScreen(transitionGeometry.source.first, transitionGeometry.source.second)
        val pt = geometry.worldToScreen(transitionGeometry.target.first, transitionGeometry.target.second)
        val tip = geometry.arrowTipPoint(ps.first, ps.second, pt.first, pt.second)
        val selected = selectedKind() == StateTreeEditorElementKind.TRANSITION && selectedId() == transition.id
        val color = if (selected) 0xFFFB923C.toInt() else 0xFFA0A0A0.toInt()
        drawing.drawArrowHead(guiGraphics, ps.first, ps.second, tip.first, tip.second, color)
    }

    /**
     * Only the selected transition shows its text label. The label is truncated to 190 px and
     * placed 29 px above the bubble, centred on it.
     */
    private fun renderSelectedTransitionEventLabel(guiGraphics: GuiGraphics) {
        val transition = selectedTransition() ?: return
        val transitionGeometry = geometry.transitionGeometry(transition) ?: return
        val mpt = geometry.worldToScreen(transitionGeometry.label.first, transitionGeometry.label.second)
        val label = fitText(transitionLabel(transition), 190)
        val labelW = font().width(label)
        // Both clamps keep the label inside the canvas. The max() calls keep the upper bound at or
        // above the lower bound, because coerceIn throws when the range is inverted, as on a very
        // narrow or short canvas.
        val x = (mpt.first.toInt() - labelW / 2 - 5).coerceIn(canvasLeft() + 5, max(screenWidth() - labelW - 10, canvasLeft() + 5))
        val y = (mpt.second.toInt() - 29).coerceIn(topBar + 4, max(screenHeight() - statusBar - 15, topBar + 4))
        guiGraphics.fill(x, y, x + labelW + 10, y + 14, 0xDD111111.toInt())
        border(guiGraphics, x, y, labelW + 10, 14, 0xAAFB923C.toInt())
        guiGraphics.drawString(font(), label, x + 5, y + 4, 0xFFFB923C.toInt(), false)
    }

    /**
     * The drag preview runs from an output port to the cursor, or from the cursor to an input
     * port. The arrow therefore always points in the direction the new transition would have.
     * Nothing is drawn if the dragged node no longer exists.
     */
    private fun renderTransitionDrag(guiGraphics: GuiGraphics, mouseX: Int, mouseY: Int) {
        val drag = transitionDrag() ?: return
        val node = document().node(drag.nodeId) ?: return
        val point = geometry.portWorldPoint(node, drag.port)
        val screen = geometry.worldToScreen(point.first, point.second)
        val color = 0xFF60A5FA.toInt()
        if (drag.port == StateTreeNodePortKind.OUTPUT) {
            drawing.drawLine(guiGraphics, screen.first, screen.second, mouseX.toDouble(), mouseY.toDouble(), color, 3)
            drawing.drawArrowHead(guiGraphics, screen.first, screen.second, mouseX.toDouble(), mouseY.toDouble(), color)
        } else {
            drawing.drawLine(guiGraphics, mouseX.toDouble(), mouseY.toDouble(), screen.first, screen.second, color, 3)
            drawing.drawArrowHead(guiGraphics, mouseX.toDouble(), mouseY.toDouble(), screen.first, screen.second, color)
        }
        // A 9×9 square marks the cursor end of the drag.
        guiGraphics.fill(mouseX - 4, mouseY - 4, mouseX + 5, mouseY + 5, 0xEE60A5FA.toInt())
    }

    /**
     * The selection rectangle is drawn with its coordinates taken directly as screen pixels. It is
     * skipped when normalized() returns null or when both sides are under 1 px. A rectangle that
     * is thin on only one axis is widened to 1 px so it still shows.
     */
    private fun renderSelectionBox(guiGraphics: GuiGraphics) {
        val box = selectionBox() ?: return
        val rect = box.normalized() ?: return
        if (rect.w < 1.0 && rect.h < 1.0) return
        val x = rect.x.toInt()
        val y = rect.y.toInt()
        val w = max(rect.w.toInt(), 1)
        val h = max(rect.h.toInt(), 1)
        guiGraphics.fill(x, y, x + w, y + h, 0x3359A6FF)
        border(guiGraphics, x, y, w, h, 0xCC60A5FA.toInt())
    }

    /**
     * The bubble is a circle of radius 7 inside a square border. The priority is shown in a small
     * box at its upper right, but only the first character of the number is drawn: 12 shows as
     * "1", and −3 shows as "-".
     */
    private fun renderTransitionBubble(guiGraphics: GuiGraphics, x: Int, y: Int, priority: Int, selected: Boolean) {
        drawing.drawCircle(guiGraphics, x, y, 7, 0xFFE5E5E5.toInt())
        border(guiGraphics, x - 7, y - 7, 14, 14, if (selected) 0xFFFB923C.toInt() else 0xFF333333.toInt())
        guiGraphics.drawString(font(), "<>", x - 6, y - 4, 0xFF111111.toInt())
        guiGraphics.fill(x + 4, y - 11, x + 12, y - 3, 0xFF111111.toInt())
        border(guiGraphics, x + 4, y - 11, 8, 8, 0xFF5B6270.toInt())
        guiGraphics.drawString(font(), priority.toString().take(1), x + 6, y - 10, -1)
    }
}
