/*
 * Draws one notify-track node on the animation timeline and reports what it exposes for hit
 * testing. render places the node by its start time within the visible view range, picks a fill
 * color (a fixed grey when selected, otherwise a color per node type) and a class color, then
 * dispatches by node type to a sync-marker, notify-state bar or instant-notify tag painter. Each
 * painter gets its geometry from AnimationEditorTimelineNodes and returns an empty result when
 * that call yields null. Otherwise it returns the node's hit rectangle, any resize handle
 * rectangles and, while the mouse is over the node, a tooltip string. All text drawing, measuring,
 * fitting and borders go through the Host callbacks at scale 1.
 */
package cn.velvatec.npc.client.gui.screen.animation_editor

import net.minecraft.client.gui.GuiGraphics

/**
 * The only field is host, so every per-frame input arrives through render's parameters and one
 * instance can serve repeated frames.
 */
internal class AnimationEditorNotifyNodeRenderer(private val host: Host) {

    fun render(
        graphics: GuiGraphics,
        trackArea: Rect,
        rowY: Int,
        node: AnimationEditorNotifyNode,
        mouseX: Int,
        mouseY: Int,
        state: AnimationEditorNotifyNodeRenderState
    ): AnimationEditorNotifyNodeRenderResult {
        val y = AnimationEditorTimelineNodes.nodeY(rowY)
        // x is the unclamped start position and can lie left of the track area; the sync label and
        // the notify-state clip shading both read it.
        val x = AnimationEditorTimelineScale.timeToX(trackArea, state.viewStart, state.viewEnd, node.startTime)
        val selected = node.guid in state.selectedNodeGuids
        val typeColor = notifyVisualColor(node)
        // This grey is also the border color used for selected nodes, so a selected node shows a
        // grey fill inside a grey border.
        val fillColor = if (selected) 0xFF55585E.toInt() else typeColor
        val classColor = notifyClassColor(node)
        // notifyVisualColor's when has no else and covers exactly NOTIFY, NOTIFY_STATE and
        // SYNC_MARKER, so the else branch here handles NOTIFY.
        return when (node.nodeType) {
            AnimationEditorNodeType.SYNC_MARKER -> renderSyncMarker(
                graphics = graphics,
                trackArea = trackArea,
                rowY = rowY,
                y = y,
                x = x,
                node = node,
                mouseX = mouseX,
                mouseY = mouseY,
                state = state,
                selected = selected,
                fillColor = fillColor,
                typeColor = typeColor
            )
            AnimationEditorNodeType.NOTIFY_STATE -> renderNotifyState(
                graphics = graphics,
                trackArea = trackArea,
                rowY = rowY,
                x = x,
                node = node,
                mouseX = mouseX,
                mouseY = mouseY,
                state = state,
                selected = selected,
                fillColor = fillColor,
                classColor = classColor
            )
            else -> renderInstantNotify(
                graphics = graphics,
                trackArea = trackArea,
                rowY = rowY,
                node = node,
                mouseX = mouseX,
                mouseY = mouseY,
                state = state,
                selected = selected,
                fillColor = fillColor,
                classColor = classColor
            )
        }
    }

    private fun renderSyncMarker(
        graphics: GuiGraphics,
        trackArea: Rect,
        rowY: Int,
        y: Int,
        x: Int,
        node: AnimationEditorNotifyNode,
        mouseX: Int,
        mouseY: Int,
        state: AnimationEditorNotifyNodeRenderState,
        selected: Boolean,
        fillColor: Int,
        typeColor: Int
    ): AnimationEditorNotifyNodeRenderResult {
        val rect = AnimationEditorTimelineNodes.syncMarkerRect(trackArea, rowY, node.startTime, state.viewStart, state.viewEnd)
            ?: return AnimationEditorNotifyNodeRenderResult()
        val hovered = rect.contains(mouseX, mouseY)
        val cx = rect.x + rect.width / 2
        // These stacked fills draw a glyph centred on cx: a 3-pixel-wide cap over 2 rows, a
        // 7-pixel band and a 5-pixel band of 3 rows each, then a 1-pixel stem down to the rect
        // bottom.
        graphics.fill(cx - 1, rect.y, cx + 2, rect.y + 2, fillColor)
        graphics.fill(cx - 3, rect.y + 2, cx + 4, rect.y + 5, fillColor)
        graphics.fill(cx - 2, rect.y + 5, cx + 3, rect.y + 8, fillColor)
        graphics.fill(cx, rect.y + 8, cx + 1, rect.bottom, fillColor)
        host.border(graphics, rect, if (selected) 0xFF55585E.toInt() else typeColor)
        // Marker names appear only when the marker is selected or hovered, or when the track is at
        // least 300 pixels wide.
        if (selected || hovered || trackArea.width >= 300) {
            // The label is capped at 70 pixels and by the room left before the track's right edge;
            // with right 400 and x 350 it gets 40, with x 385 only 5, which fails the >16 check,
            // so no label is drawn.
            val labelW = (trackArea.right - x - 10).coerceAtMost(70)
            if (labelW > 16) draw(graphics, fit(node.name, labelW), x + 7, y + 2, 0xFFD7D7D7.toInt())
        }
        return AnimationEditorNotifyNodeRenderResult(
            nodeHit = NodeHitRect(node.guid, rect),
            tooltip = if (hovered) nodeTooltip(node, state) else null
        )
    }

    private fun renderNotifyState(
        graphics: GuiGraphics,
        trackArea: Rect,
        rowY: Int,
        x: Int,
        node: AnimationEditorNotifyNode,
        mouseX: Int,
        mouseY: Int,
        state: AnimationEditorNotifyNodeRenderState,
        selected: Boolean,
        fillColor: Int,
        classColor: Int
    ): AnimationEditorNotifyNodeRenderResult {
        val geometry = AnimationEditorTimelineNodes.notifyStateGeometry(trackArea, rowY, node.startTime, node.endTime, state.viewStart, state.viewEnd)
            ?: return AnimationEditorNotifyNodeRenderResult()
        val endX = geometry.endX
        val rect = geometry.rect
        val hovered = rect.contains(mouseX, mouseY)
        graphics.fill(rect.x, rect.y, rect.right, rect.bottom, fillColor)
        graphics.fill(rect.x, rect.y, rect.right, rect.y + 2, classColor)
        // When the state starts before the view, or (next line) ends after it, a dark 2-pixel
        // strip on that side shows that the bar is cut off.
        if (x < trackArea.x) graphics.fill(rect.x, rect.y, rect.x + 2, rect.bottom, 0xAA111111.toInt())
        if (endX > trackArea.right) graphics.fill(rect.right - 2, rect.y, rect.right, rect.bottom, 0xAA111111.toInt())
        host.border(graphics, rect, if (selected) 0xFF55585E.toInt() else 0xAA111111.toInt())
        val labelW = rect.width - 10
        // The full fitted name needs labelW above 10; for example, a hovered bar 20 wide has
        // labelW 10, so it falls through to the single letter, which in turn needs a width of at
        // least 16.
        if ((selected || hovered || rect.width >= 30) && labelW > 10) {
            draw(graphics, fit(node.name, labelW), rect.x + 5, rect.y + 3, 0xFF101216.toInt())
        } else if (rect.width >= 16) {
            draw(graphics, "S", rect.x + 5, rect.y + 3, 0xFF101216.toInt())
        }

        val handleHits = mutableListOf<NotifyStateHandleHit>()
        val leftHandle = geometry.leftHandle
        val rightHandle = geometry.rightHandle
        val leftVisible = geometry.leftHandleVisible
        val rightVisible = geometry.rightHandleVisible
        // If the mouse is over either visible handle, both handles turn amber together.
        val activeColor = if ((leftVisible && leftHandle.contains(mouseX, mouseY)) || (rightVisible && rightHandle.contains(mouseX, mouseY))) {
            0xFFF0B35A.toInt()
        } else {
            classColor
        }
        // A handle is added to the hits only when it is visible, so edges outside the view cannot
        // be grabbed; each bar is 3 pixels wide and sits 2 pixels inside its handle rect.
        if (leftVisible) {
            handleHits.add(NotifyStateHandleHit(node.guid, NotifyStateHandleEdge.START, leftHandle))
            graphics.fill(leftHandle.x + 2, rect.y, leftHandle.x + 5, rect.bottom, activeColor)
        }
        if (rightVisible) {
            handleHits.add(NotifyStateHandleHit(node.guid, NotifyStateHandleEdge.END, rightHandle))
            graphics.fill(rightHandle.right - 5, rect.y, rightHandle.right - 2, rect.bottom, activeColor)
        }
        return AnimationEditorNotifyNodeRenderResult(
            nodeHit = NodeHitRect(node.guid, rect),
            handleHits = handleHits,
            tooltip = if (hovered) nodeTooltip(node, state) else null
        )
    }

    private fun renderInstantNotify(
        graphics: GuiGraphics,
        trackArea: Rect,
        rowY: Int,
        node: AnimationEditorNotifyNode,
        mouseX: Int,
        mouseY: Int,
        state: AnimationEditorNotifyNodeRenderState,
        selected: Boolean,
        fillColor: Int,
        classColor: Int
    ): AnimationEditorNotifyNodeRenderResult {
        // A name stays shown without hover only on a track at least 260 wide and when the name
        // measures at most 56; the same flag sizes the probe so hover testing matches the widened
        // tag.
        val persistentInstantLabel = trackArea.width >= 260 && host.scaledTextWidth(node.name, 1.0f) <= 56
        // The probe is measured before the final rect so that hovering it can widen the tag that
        // is then drawn; unlike the other geometry calls, its result is not null-checked.
        val probe = AnimationEditorTimelineNodes.instantProbeRect(trackArea, rowY, node.startTime, state.viewStart, state.viewEnd, persistentInstantLabel)
        val hoveredProbe = probe.contains(mouseX, mouseY)
        // Labelled tags are the name width plus 16, clamped to 34..96: a name 10 wide gives 34,
        // one 90 wide gives 96; unlabelled tags are 20 wide.
        val labelW = if (selected || hoveredProbe || persistentInstantLabel) (host.scaledTextWidth(node.name, 1.0f) + 16).coerceIn(34, 96) else 20
        val rect = AnimationEditorTimelineNodes.instantNotifyRect(trackArea, rowY, node.startTime, state.viewStart, state.viewEnd, labelW)
            ?: return AnimationEditorNotifyNodeRenderResult()
        val hovered = rect.contains(mouseX, mouseY)
        // A 5-pixel class-color stripe, inset one row at top and bottom, sits left of the fill;
        // the text starts at x+8 to clear it.
        graphics.fill(rect.x, rect.y + 1, rect.x + 5, rect.bottom - 1, classColor)
        graphics.fill(rect.x + 5, rect.y, rect.right, rect.bottom, fillColor)
        host.border(graphics, rect, if (selected) 0xFF55585E.toInt() else 0xAA111111.toInt())
        if ((selected || hovered || persistentInstantLabel) && rect.width >= 30) {
            draw(graphics, fit(node.name, rect.width - 10), rect.x + 8, rect.y + 3, 0xFF101216.toInt())
        } else if (rect.width >= 14) {
            draw(graphics, "N", rect.x + 8, rect.y + 3, 0xFF101216.toInt())
        }
        return AnimationEditorNotifyNodeRenderResult(
            nodeHit = NodeHitRect(node.guid, rect),
            tooltip = if (hovered) nodeTooltip(node, state) else null
        )
    }

    private fun draw(graphics: GuiGraphics, text: String, x: Int, y: Int, color: Int) {
        host.drawScaledString(graphics, text, x, y, color, 1.0f, false)
    }

    private fun fit(value: String, maxWidth: Int): String = host.fitScaledText(value, maxWidth, 1.0f)

    private fun notifyVisualColor(node: AnimationEditorNotifyNode): Int = when (node.nodeType) {
        AnimationEditorNodeType.NOTIFY -> 0xFF7AA2F7.toInt()
        AnimationEditorNodeType.NOTIFY_STATE -> 0xFF89B482.toInt()
        AnimationEditorNodeType.SYNC_MARKER -> 0xFFD9A65F.toInt()
    }

    private fun notifyClassColor(node: AnimationEditorNotifyNode): Int {
        if (node.nodeType == AnimationEditorNodeType.SYNC_MARKER) return 0xFFD9A65F.toInt()
        // The color key is the first non-blank of typedNotifyType, payloadClass and name, so nodes
        // of one notify type share a color.
        val key = node.typedNotifyType.ifBlank { node.payloadClass.ifBlank { node.name } }
        // Clearing the sign bit keeps the index non-negative before the modulo; a hash of -1
        // becomes Int.MAX_VALUE instead of giving a negative index.
        val index = (key.hashCode() and Int.MAX_VALUE) % NOTIFY_CLASS_COLORS.size
        return NOTIFY_CLASS_COLORS[index]
    }

    private fun nodeTooltip(
        node: AnimationEditorNotifyNode,
        state: AnimationEditorNotifyNodeRenderState
    ): String = AnimationEditorNotifyNodeTooltip.format(node, state.frameLabelAt, state.formatFloat)

    /**
     * These are the renderer's only outside hooks: text drawing, width measuring, fitting text to
     * a width, and border drawing.
     */
    internal interface Host {
        fun drawScaledString(graphics: GuiGraphics, text: String, x: Int, y: Int, color: Int, scale: Float, shadow: Boolean)
        fun scaledTextWidth(text: String, scale: Float): Int
        fun fitScaledText(value: String, maxWidth: Int, scale: Float): String
        fun border(graphics: GuiGraphics, rect: Rect, color: Int)
    }
}
