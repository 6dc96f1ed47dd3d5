/*
 * Draws the animation editor's viewport panel from an AnimationEditorViewportRenderState:
 * backdrop, preview model, toolbar, optional overlays, a clickable orientation gizmo, a playhead
 * gauge and a status toast. Layout rectangles come from AnimationEditorViewportLayout.compute.
 * Text, borders, tooltips and clickable regions are all delegated to the Host, and clicks are
 * wired by calling Host.addButton on each render pass with a callback that selects a projection or
 * dismisses the status. Layers are painted in the order render calls them, so later steps cover
 * earlier ones.
 */
package cn.velvatec.npc.client.gui.screen.animation_editor

import kotlin.math.abs
import kotlin.math.max
import kotlin.math.roundToInt
import net.minecraft.client.gui.GuiGraphics
import org.joml.Quaternionf

/**
 * Stateless apart from the host, so every value it draws comes from the state passed to render.
 */
internal class AnimationEditorViewportRenderer(
    private val host: Host
) {
    /**
     * One gizmo axis endpoint after rotation, in screen pixels, with the rotated z kept for
     * sorting.
     */
    private data class GizmoPoint(
        val axis: GizmoAxis,
        val x: Int,
        val y: Int,
        val depth: Float
    )

    /**
     * Callbacks the renderer relies on for drawing, text measuring, tooltips and registering click
     * regions.
     */
    interface Host {
        fun panel(graphics: GuiGraphics, rect: Rect)
        fun renderPreviewModel(graphics: GuiGraphics, rect: Rect, partialTick: Float): Boolean
        fun renderToolbar(graphics: GuiGraphics, rect: Rect, mouseX: Int, mouseY: Int)
        fun selectProjection(projection: AnimationEditorPreviewProjection)
        fun drawUiString(graphics: GuiGraphics, text: String, x: Int, y: Int, color: Int, shadow: Boolean)
        fun drawCenteredUiString(graphics: GuiGraphics, text: String, centerX: Int, y: Int, color: Int)
        fun drawScaledString(graphics: GuiGraphics, text: String, x: Int, y: Int, color: Int, scale: Float, shadow: Boolean)
        fun fitText(value: String, maxWidth: Int): String
        fun fitScaledText(value: String, maxWidth: Int, scale: Float): String
        fun uiTextWidth(text: String): Int
        fun scaledTextWidth(text: String, scale: Float): Int
        fun border(graphics: GuiGraphics, rect: Rect, color: Int)
        fun setTooltip(value: String)
        fun addButton(rect: Rect, tooltip: String, action: () -> Unit)
        fun dismissStatus()
    }

    /**
     * One of the six gizmo axis directions; an empty label marks a negative axis, which is drawn
     * as a smaller unlabeled dot, and the projection is what clicking the dot selects.
     */
    private data class GizmoAxis(
        val direction: org.joml.Vector3f,
        val label: String,
        val color: Int,
        val projection: AnimationEditorPreviewProjection
    )

    fun render(
        graphics: GuiGraphics,
        rect: Rect,
        mouseX: Int,
        mouseY: Int,
        partialTick: Float,
        state: AnimationEditorViewportRenderState
    ) {
        host.panel(graphics, rect)
        val viewport = AnimationEditorViewportLayout.compute(rect)
        val stage = viewport.stage
        /**
         * The opaque base is needed because the checker backdrop only paints every other cell.
         */
        graphics.fill(stage.x, stage.y, stage.right, stage.bottom, 0xFF17191C.toInt())
        renderBackdrop(graphics, stage)
        val rendered = host.renderPreviewModel(graphics, stage, partialTick)
        /**
         * The placeholder text appears only when the host drew no model and mesh display is on.
         */
        if (!rendered && state.showMesh) {
            host.drawCenteredUiString(
                graphics,
                aeText("viewport.no_model_preview"),
                stage.x + stage.width / 2,
                stage.y + stage.height / 2,
                0xFF6F6F6F.toInt()
            )
        }
        host.renderToolbar(graphics, viewport.toolbar, mouseX, mouseY)
        /**
         * Overlays and the gizmo come after the model and toolbar so they paint over them.
         */
        renderOverlays(graphics, stage, mouseX, mouseY, state)
        renderOrientationGizmo(graphics, stage, mouseX, mouseY, state)
        /**
         * With no gauge from the layout, neither the gauge nor its scrub tooltip is shown; the
         * tooltip uses the separate scrubHit area.
         */
        viewport.scrubGauge?.let { gauge ->
            renderPlayheadGauge(graphics, gauge, state)
            viewport.scrubHit?.takeIf { it.contains(mouseX, mouseY) }?.let {
                host.setTooltip(aeText("viewport.scrub.tooltip", state.timeLabel))
            }
        }
        /**
         * Drawn last so the toast sits above every other layer.
         */
        renderStatusToast(graphics, stage, mouseX, mouseY, state)
    }

    private fun renderOrientationGizmo(
        graphics: GuiGraphics,
        rect: Rect,
        mouseX: Int,
        mouseY: Int,
        state: AnimationEditorViewportRenderState
    ) {
        // The gizmo centre sits 38 px from the stage's right edge and 36 px from its bottom.
        val centerX = rect.right - 38
        val centerY = rect.bottom - 36
        val radius = 20.0f
        // JOML post-multiplies, so when this rotation is applied to a vector the yaw turns it
        // first and the pitch second.
        val rotation = Quaternionf()
            .rotateX(state.viewPitchRadians)
            .rotateY(state.viewYawRadians)
        val axes = listOf(
            GizmoAxis(org.joml.Vector3f(1.0f, 0.0f, 0.0f), "X", 0xFFB84D55.toInt(), AnimationEditorPreviewProjection.RIGHT),
            GizmoAxis(org.joml.Vector3f(-1.0f, 0.0f, 0.0f), "", 0xFF7B353A.toInt(), AnimationEditorPreviewProjection.LEFT),
            GizmoAxis(org.joml.Vector3f(0.0f, 1.0f, 0.0f), "Y", 0xFF55A968.toInt(), AnimationEditorPreviewProjection.TOP),
            GizmoAxis(org.joml.Vector3f(0.0f, -1.0f, 0.0f), "", 0xFF376F45.toInt(), AnimationEditorPreviewProjection.BOTTOM),
            GizmoAxis(org.joml.Vector3f(0.0f, 0.0f, 1.0f), "Z", 0xFF4F76C7.toInt(), AnimationEditorPreviewProjection.FRONT),
            GizmoAxis(org.joml.Vector3f(0.0f, 0.0f, -1.0f), "", 0xFF354E83.toInt(), AnimationEditorPreviewProjection.BACK)
        )
        // Sorted by depth so farther axes are drawn first and nearer ones overlap them
        val points = axes.map { axis ->
            val rotated = rotation.transform(org.joml.Vector3f(axis.direction))
            // Scale runs from 0.82 at z = -1 to 1.0 at z = 1; an axis lying in the screen plane (z
            // = 0) gets 0.91, so its 20 px radius draws as 18 px.
            val depthScale = 0.82f + ((rotated.z + 1.0f) * 0.09f)
            GizmoPoint(
                axis = axis,
                x = centerX + (rotated.x * radius * depthScale).roundToInt(),
                y = centerY - (rotated.y * radius * depthScale).roundToInt(),
                depth = rotated.z
            )
        }.sortedBy { it.depth }

        // All lines are drawn before any dot so no line crosses over a dot.
        points.forEach { point ->
            drawGizmoLine(graphics, centerX, centerY, point.x, point.y, point.axis.color)
        }
        points.forEach { point ->
            val selected = state.projection == point.axis.projection
            // Labeled positive axes get 5 px dots, and unlabeled negative axes get 3 px dots.
            val size = if (point.axis.label.isEmpty()) 3 else 5
            drawGizmoDot(graphics, point.x, point.y, size, point.axis.color, selected)
            if (point.axis.label.isNotEmpty()) {
                val labelScale = 0.65f
                val labelX = point.x - (host.scaledTextWidth(point.axis.label, labelScale) / 2)
                host.drawScaledString(graphics, point.axis.label, labelX, point.y - 3, 0xFFFFFFFF.toInt(), labelScale, false)
            }
            // The hit box is 10 by 10 around the endpoint whatever the dot size.
            val hit = Rect(point.x - 5, point.y - 5, 10, 10)
            host.addButton(hit, projectionText(point.axis.projection)) {
                host.selectProjection(point.axis.projection)
            }
            if (hit.contains(mouseX, mouseY)) {
                host.setTooltip(projectionText(point.axis.projection))
            }
        }
        // The centre dot stands for the perspective projection and gets a white border when
        // perspective is selected.
        drawGizmoDot(graphics, centerX, centerY, 5, 0xFF35558F.toInt(), state.projection == AnimationEditorPreviewProjection.PERSPECTIVE)
        val centerHit = Rect(centerX - 5, centerY - 5, 10, 10)
        host.addButton(centerHit, projectionText(AnimationEditorPreviewProjection.PERSPECTIVE)) {
            host.selectProjection(AnimationEditorPreviewProjection.PERSPECTIVE)
        }
        if (centerHit.contains(mouseX, mouseY)) {
            host.setTooltip(projectionText(AnimationEditorPreviewProjection.PERSPECTIVE))
        }
    }

    /**
     * The when is used as an expression, so a new projection value will not compile until it is
     * given a text here.
     */
    private fun projectionText(projection: AnimationEditorPreviewProjection): String {
        return when (projection) {
            AnimationEditorPreviewProjection.PERSPECTIVE -> aeText("preview_projection.perspective")
            AnimationEditorPreviewProjection.FRONT -> aeText("preview_projection.front")
            AnimationEditorPreviewProjection.BACK -> aeText("preview_projection.back")
            AnimationEditorPreviewProjection.LEFT -> aeText("preview_projection.left")
            AnimationEditorPreviewProjection.RIGHT -> aeText("preview_projection.right")
            AnimationEditorPreviewProjection.TOP -> aeText("preview_projection.top")
            AnimationEditorPreviewProjection.BOTTOM -> aeText("preview_projection.bottom")
        }
    }

    /**
     * The line is plotted one pixel at a time, with as many steps as the larger of the x and y
     * spans so neighbouring pixels touch; the floor of 1 avoids dividing by zero when both ends
     * coincide. From (0,0) to (4,2) this gives (0,0),(1,1),(2,1),(3,2),(4,2).
     */
    private fun drawGizmoLine(graphics: GuiGraphics, startX: Int, startY: Int, endX: Int, endY: Int, color: Int) {
        val steps = max(max(abs(endX - startX), abs(endY - startY)), 1)
        for (step in 0..steps) {
            val progress = step.toFloat() / steps
            val x = (startX + ((endX - startX) * progress)).roundToInt()
            val y = (startY + ((endY - startY) * progress)).roundToInt()
            graphics.fill(x, y, x + 1, y + 1, color)
        }
    }

    /**
     * The fill ends are exclusive, so with size 5 (half 2) the core spans five pixels and the
     * border ring makes it seven; size 3 gives three and five.
     */
    private fun drawGizmoDot(graphics: GuiGraphics, centerX: Int, centerY: Int, size: Int, color: Int, selected: Boolean) {
        val half = size / 2
        val border = if (selected) 0xFFFFFFFF.toInt() else 0xFF20242A.toInt()
        graphics.fill(centerX - half - 1, centerY - half - 1, centerX + half + 2, centerY + half + 2, border)
        graphics.fill(centerX - half, centerY - half, centerX + half + 1, centerY + half + 1, color)
    }

    /**
     * Cells are 32 px, with only the even-parity cells painted; minOf clips the last row and
     * column to the stage.
     */
    private fun renderBackdrop(graphics: GuiGraphics, rect: Rect) {
        val cell = 32
        for (yOffset in 0 until rect.height step cell) {
            for (xOffset in 0 until rect.width step cell) {
                val checker = ((xOffset / cell) + (yOffset / cell)) % 2 == 0
                if (!checker) {
                    continue
                }
                graphics.fill(
                    rect.x + xOffset,
                    rect.y + yOffset,
                    minOf(rect.x + xOffset + cell, rect.right),
                    minOf(rect.y + yOffset + cell, rect.bottom),
                    0xFF191C20.toInt()
                )
            }
        }
    }

    private fun renderOverlays(
        graphics: GuiGraphics,
        rect: Rect,
        mouseX: Int,
        mouseY: Int,
        state: AnimationEditorViewportRenderState
    ) {
        if (state.showBounds) {
            // The bounds box is 76 px wide, centred, and starts 42 px below the top; its height is
            // the stage height minus 86 but never below 24, so a 200 px stage gives 114.
            val boundsHeight = maxOf(rect.height - 86, 24)
            val box = Rect(rect.x + rect.width / 2 - 38, rect.y + 42, 76, boundsHeight)
            host.border(graphics, box, 0xFF55585E.toInt())
        }
        if (state.showBones) {
            val cx = rect.x + rect.width / 2
            val cy = rect.y + rect.height / 2
            // The two fills form a 13 px crosshair at the stage centre.
            graphics.fill(cx - 6, cy, cx + 7, cy + 1, 0xFF55585E.toInt())
            graphics.fill(cx, cy - 6, cx + 1, cy + 7, 0xFF55585E.toInt())
        }
        if (state.showCurves) {
            // The curve glyph is a 78 by 22 box near the bottom-right with three fixed dashes and
            // the curve count. The gizmo is drawn after it and paints over it where they meet.
            val curveRect = Rect(rect.right - 96, rect.bottom - 54, 78, 22)
            graphics.fill(curveRect.x, curveRect.y, curveRect.right, curveRect.bottom, 0x90202024.toInt())
            host.border(graphics, curveRect, 0xFF3A3A3D.toInt())
            val mid = curveRect.y + curveRect.height / 2
            graphics.fill(curveRect.x + 6, mid, curveRect.x + 22, mid + 1, CURVE_COLORS[0])
            graphics.fill(curveRect.x + 22, mid - 5, curveRect.x + 42, mid - 4, CURVE_COLORS[1])
            graphics.fill(curveRect.x + 42, mid + 4, curveRect.right - 6, mid + 5, CURVE_COLORS[2])
            host.drawUiString(graphics, state.curveCount.toString(), curveRect.x + 6, curveRect.y + 6, 0xFFD7D7D7.toInt(), false)
        }
        if (state.showNotifies) {
            renderNotifyBadge(graphics, rect, mouseX, mouseY, state)
        }
    }

    private fun renderNotifyBadge(
        graphics: GuiGraphics,
        rect: Rect,
        mouseX: Int,
        mouseY: Int,
        state: AnimationEditorViewportRenderState
    ) {
        val active = state.activeNotifyNodes
        if (active.isEmpty()) {
            return
        }
        // Only the first two nodes are named, with brackets or bars by node type; four active
        // nodes give something like "a, [b] +2".
        val summary = active.take(2).joinToString(", ") { node ->
            when (node.nodeType) {
                AnimationEditorNodeType.NOTIFY -> node.name
                AnimationEditorNodeType.NOTIFY_STATE -> "[${node.name}]"
                AnimationEditorNodeType.SYNC_MARKER -> "|${node.name}|"
            }
        } + if (active.size > 2) " +${active.size - 2}" else ""
        // The width is capped at the stage width minus 16; a badge that would end up 18 px or
        // narrower is skipped.
        val w = minOf(host.uiTextWidth(summary) + 12, rect.width - 16)
        if (w <= 18) {
            return
        }
        val badge = Rect(rect.x + 8, rect.bottom - 28, w, 13)
        graphics.fill(badge.x, badge.y, badge.right, badge.bottom, 0xB0202024.toInt())
        host.border(graphics, badge, 0xFF7AA2F7.toInt())
        host.drawUiString(graphics, host.fitText(summary, badge.width - 8), badge.x + 4, badge.y + 3, 0xFFD7D7D7.toInt(), false)
        if (badge.contains(mouseX, mouseY)) {
            // Unlike the badge, the tooltip lists every active node, one per line.
            host.setTooltip(active.joinToString("\n") { node ->
                AnimationEditorNotifyNodeTooltip.format(node, state.frameLabelAt, state.formatFloat)
            })
        }
    }

    private fun renderStatusToast(
        graphics: GuiGraphics,
        rect: Rect,
        mouseX: Int,
        mouseY: Int,
        state: AnimationEditorViewportRenderState
    ) {
        // With no status message, nothing is drawn and no dismiss button is registered.
        val message = state.statusMessage ?: return
        if (rect.width < 80 || rect.height < 42) {
            return
        }
        val dismissW = 10
        val maxW = minOf(rect.width - 20, 180)
        // The toast width is the text width plus 12 px padding plus the 10 px dismiss column,
        // capped at 180 px or the stage width minus 20; a 100 px message gives 122.
        val textW = minOf(host.uiTextWidth(message) + 12 + dismissW, maxW)
        if (textW <= 36) {
            return
        }
        // The toast is centred horizontally, 10 px below the stage top.
        val toast = Rect(rect.x + (rect.width - textW) / 2, rect.y + 10, textW, 13)
        graphics.fill(toast.x, toast.y, toast.right, toast.bottom, 0xD0202024.toInt())
        host.border(graphics, toast, state.statusBorderColor)
        // The close area takes the toast's rightmost 10 px, inset by 1 px at the top and bottom.
        val closeRect = Rect(toast.right - dismissW, toast.y + 1, dismissW - 1, toast.height - 2)
        host.drawUiString(
            graphics,
            host.fitText(message, toast.width - dismissW - 9),
            toast.x + 5,
            toast.y + 3,
            0xFFD7D7D7.toInt(),
            false
        )
        host.drawUiString(graphics, "x", closeRect.x + 2, closeRect.y + 2, 0xFFA8A8A8.toInt(), false)
        // The full message goes into the tooltip because the drawn text may have been trimmed by
        // fitText.
        if (toast.contains(mouseX, mouseY)) {
            host.setTooltip(message)
        }
        host.addButton(closeRect, aeText("viewport.dismiss_notification")) {
            host.dismissStatus()
        }
    }

    private fun renderPlayheadGauge(
        graphics: GuiGraphics,
        rect: Rect,
        state: AnimationEditorViewportRenderState
    ) {
        graphics.fill(rect.x, rect.y, rect.right, rect.bottom, 0xFF3A3A3D.toInt())
        // A length of zero or less yields progress 0 instead of dividing; otherwise the fraction
        // is clamped to 0..1, so 1.5 s of 3 s fills half the bar.
        val progress = (if (state.animationLength <= 0.0f) 0.0f else state.scrubTime / state.animationLength).coerceIn(0.0f, 1.0f)
        graphics.fill(rect.x, rect.y, rect.x + (rect.width * progress).toInt(), rect.bottom, 0xFFF0B35A.toInt())
        host.border(graphics, rect, 0xFF3A3A3D.toInt())
        // The time label is only drawn when the gauge is at least 12 px tall.
        if (rect.height < 12) {
            return
        }
        val label = "${state.formatFloat(state.scrubTime)}s / ${state.formatFloat(state.animationLength)}s"
        val scale = 1.0f
        // The label is trimmed to leave 4 px on each side, then centred using the width of the
        // trimmed text.
        val fit = host.fitScaledText(label, rect.width - 8, scale)
        host.drawScaledString(
            graphics,
            fit,
            rect.x + rect.width / 2 - host.scaledTextWidth(fit, scale) / 2,
            rect.y + 5,
            0xFF111111.toInt(),
            scale,
            false
        )
    }

}
