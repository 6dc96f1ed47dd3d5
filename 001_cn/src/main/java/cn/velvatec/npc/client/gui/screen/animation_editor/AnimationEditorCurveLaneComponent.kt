/*
 * Draws the animation editor's curve panel and answers hit tests against that same layout. The
 * panel has a header row of buttons, a stacked column of per-curve graphs inside a clipped
 * viewport, and a range bar covering the whole timeline. Every render and hit-test call rebuilds
 * the row geometry from the shared `rowScroll`, so a click maps to the row that was drawn as long
 * as the same `rect` is passed. Screen-level work goes through `Host`: text measuring, buttons,
 * tooltips, key edits and menus. `open()` sets a one-shot flag that the next `render` consumes to
 * scroll the selected curve into view, and `scrollRows` cancels that flag.
 */
package cn.velvatec.npc.client.gui.screen.animation_editor

import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.roundToInt
import net.minecraft.client.gui.GuiGraphics

/**
 * 动画编辑器曲线面板：绘制曲线行、表头按钮和时间范围条，并处理关键帧与曲线的命中测试。
 *
 * 与屏幕相关的操作通过 [Host] 回调完成。
 */
internal class AnimationEditorCurveLaneComponent(
    private val host: Host
) {
    /**
     * Callbacks supplied by the owning screen. `render` feeds the Int returned by `tinyButton` and
     * `tinySelector` back in as the x of the next control, which chains the header controls left
     * to right.
     */
    interface Host {
        fun border(graphics: GuiGraphics, rect: Rect, color: Int)
        fun drawUiString(graphics: GuiGraphics, text: String, x: Int, y: Int, color: Int, shadow: Boolean)
        fun drawScaledString(graphics: GuiGraphics, text: String, x: Int, y: Int, color: Int, scale: Float = 1.0f, shadow: Boolean = false)
        fun scaledTextWidth(text: String, scale: Float = 1.0f): Int
        fun scaledLineHeight(scale: Float = 1.0f): Int
        fun fitScaledText(value: String, maxWidth: Int, scale: Float = 1.0f): String
        fun fitText(value: String, maxWidth: Int): String
        fun tinyButton(graphics: GuiGraphics, x: Int, y: Int, text: String, mouseX: Int, mouseY: Int, enabled: Boolean, tooltip: String, action: () -> Unit): Int
        fun tinySelector(graphics: GuiGraphics, x: Int, y: Int, text: String, mouseX: Int, mouseY: Int, enabled: Boolean, tooltip: String, action: () -> Unit): Int
        fun timelineTrackArea(rect: Rect): Rect
        fun setCurveKey()
        fun deleteCurveKey()
        fun openCurveScopeMenu(curveName: String, includesDescendants: Boolean, x: Int, y: Int)
        fun closeCurveLane()
        fun setHoverTooltip(value: String)
        fun offerHoverTooltip(value: String)
        fun showStatus(message: String)
        fun curveColor(index: Int): Int
        fun formatFloat(value: Float): String
        fun niceTickStep(span: Float): Float
    }

    /**
     * Scroll offset passed to the layout as `requestedScroll`. `render` overwrites it with the
     * layout's clamped value, so later hit tests start from a scroll that is in range.
     */
    private var rowScroll = 0
    /**
     * One-shot request, consumed and cleared by the next `render` that has a selected curve.
     */
    private var revealSelectedOnNextRender = false

    /**
     * 重新打开曲线面板时请求聚焦当前选中曲线一次。
     *
     * 仅重置动画编辑器曲线面板视图，不会改变动画文档、播放时间或轴坐标本身。
     */
    fun open() {
        revealSelectedOnNextRender = true
    }

    /**
     * 只滚动多曲线图形行，不改动当前选中曲线或文档时间。
     */
    fun scrollRows(rect: Rect, document: AnimationEditorDocument, delta: Int): Boolean {
        // Returns true only when the scroll actually moved, so the caller can tell whether the
        // wheel event was used.
        if (delta == 0) return false
        val geometry = AnimationEditorCurveLaneLayout.rowGeometry(
            rect = rect,
            timelineTrackArea = host.timelineTrackArea(rect),
            curveCount = document.curveNames().size,
            requestedScroll = rowScroll
        )
        // The target is clamped to [0, maxScroll]. For example, with scroll 3, maxScroll 4 and
        // delta 5 the result is 4. If the scroll is already 4, nothing changes and the method
        // returns false.
        val nextScroll = (geometry.scroll + delta).coerceIn(0, geometry.maxScroll)
        if (nextScroll == geometry.scroll) return false
        rowScroll = nextScroll
        // Drops any pending reveal, so the next render does not jump back to the selected curve
        // and undo the user's scroll.
        revealSelectedOnNextRender = false
        return true
    }

    /**
     * Draws in this order: panel background, header (title and buttons), then either a hint and an
     * early return or the graph rows inside a scissor, then the range bar, then the time tooltip.
     */
    fun render(graphics: GuiGraphics, rect: Rect, mouseX: Int, mouseY: Int, document: AnimationEditorDocument) {
        graphics.fill(rect.x, rect.y, rect.right, rect.bottom, -14342874)
        host.border(graphics, rect, -12961219)

        val selectedCurve = document.selectedCurveItem()
        val title = selectedCurve?.displayName?.let { aeText("curve.title_named", it) } ?: aeText("curve.lane")
        val actionWeightCurve = document.isActionWeightCurveSelected()
        val fullAddText = aeText("curve.button.key")
        val fullDeleteText = aeText("curve.button.delete")
        val fullCloseText = aeText("command.close")
        val fullInterpolationText = aeText("curve.interpolation.control", document.selectedCurveInterpolationLabel())
        // Measures all header controls at full label width first. For example, text 30 px wide
        // gives a button width of max(30+10, 22)+3 = 43, so three buttons take 129. A 60 px
        // selector label adds max(78, 54)+3 = 81, for 210 in total. A 200 px panel would then
        // switch to the compact labels.
        val fullButtonBudget = tinyButtonWidth(fullAddText) +
            tinyButtonWidth(fullDeleteText) +
            tinyButtonWidth(fullCloseText) +
            if (actionWeightCurve) tinySelectorWidth(fullInterpolationText) else 0
        val compactButtons = fullButtonBudget > rect.width
        val addText = if (compactButtons) "+" else fullAddText
        val deleteText = if (compactButtons) "-" else fullDeleteText
        val closeText = if (compactButtons) "x" else fullCloseText
        // In compact mode the selector shows only the bare interpolation label, without the
        // surrounding control text.
        val interpolationText = if (compactButtons) {
            document.selectedCurveInterpolationLabel()
        } else {
            fullInterpolationText
        }
        val baseButtonBudget = tinyButtonWidth(addText) + tinyButtonWidth(deleteText) + tinyButtonWidth(closeText)
        val interpolationBudget = if (actionWeightCurve) tinySelectorWidth(interpolationText) else 0
        // The interpolation selector appears only for action-weight curves. Even then it is
        // dropped, rather than overflowing, when it does not fit next to the three (possibly
        // compact) buttons.
        val showInterpolation = actionWeightCurve && baseButtonBudget + interpolationBudget <= rect.width
        val buttonBudget = baseButtonBudget + if (showInterpolation) interpolationBudget else 0
        // Controls are right-aligned but never start left of the panel. The title gets the
        // remaining width minus 8 px: 4 px left padding plus a 4 px gap before the buttons.
        var controlX = (rect.right - buttonBudget).coerceAtLeast(rect.x)
        val titleWidth = (controlX - rect.x - 8).coerceAtLeast(0)
        if (titleWidth > 0) {
            host.drawUiString(
                graphics = graphics,
                text = host.fitText(title, titleWidth),
                x = rect.x + 4,
                y = rect.y + 6,
                color = -2631721,
                shadow = false,
            )
        }

        // Add needs a selected curve. Delete additionally needs the document to report a key for
        // the selected curve.
        controlX = host.tinyButton(
            graphics = graphics,
            x = controlX,
            y = rect.y + 3,
            text = addText,
            mouseX = mouseX,
            mouseY = mouseY,
            enabled = selectedCurve != null,
            tooltip = aeText("curve.key.tooltip"),
            action = host::setCurveKey
        )
        controlX = host.tinyButton(
            graphics = graphics,
            x = controlX,
            y = rect.y + 3,
            text = deleteText,
            mouseX = mouseX,
            mouseY = mouseY,
            enabled = selectedCurve != null && document.hasSelectedCurveKeyAt(),
            tooltip = aeText("curve.delete_key.tooltip"),
            action = host::deleteCurveKey
        )
        if (showInterpolation) {
            // The status message is shown only when cycling reports that the interpolation
            // actually changed.
            controlX = host.tinySelector(graphics, controlX, rect.y + 3, interpolationText, mouseX, mouseY, true, aeText("curve.interpolation.tooltip")) {
                if (document.cycleSelectedCurveInterpolation()) {
                    host.showStatus(aeText("status.curve_interpolation", document.selectedCurveInterpolationLabel()))
                }
            }
        }
        host.tinyButton(
            graphics = graphics,
            x = controlX,
            y = rect.y + 3,
            text = closeText,
            mouseX = mouseX,
            mouseY = mouseY,
            enabled = true,
            tooltip = aeText("curve.close_lane"),
            action = host::closeCurveLane
        )

        val curveNames = document.curveNames()
        val selectedCurveName = selectedCurve?.name
        // With no selection or no curves, only the hint is drawn below the header. The header,
        // including the always-enabled close button, has already been rendered at this point.
        if (selectedCurve == null || curveNames.isEmpty()) {
            host.drawUiString(graphics, host.fitText(aeText("curve.select_hint"), rect.width - 16), rect.x + 8, rect.y + 34, -5723992, false)
            return
        }

        var graphLayout = AnimationEditorCurveLaneLayout.rowGeometry(
            rect = rect,
            timelineTrackArea = host.timelineTrackArea(rect),
            curveCount = curveNames.size,
            requestedScroll = rowScroll
        )
        // The scroll that reveals the selected row is computed first. The geometry is then rebuilt
        // because the graph rectangles depend on the scroll.
        if (revealSelectedOnNextRender) {
            rowScroll = graphLayout.scrollToReveal(curveNames.indexOf(selectedCurveName))
            graphLayout = AnimationEditorCurveLaneLayout.rowGeometry(
                rect = rect,
                timelineTrackArea = host.timelineTrackArea(rect),
                curveCount = curveNames.size,
                requestedScroll = rowScroll
            )
            revealSelectedOnNextRender = false
        }
        // Stores the clamped scroll, so `keyAt`, `curveAt` and `curveLineAt` see the same row
        // positions as this frame.
        rowScroll = graphLayout.scroll
        // Clips graph drawing to the viewport. The try/finally guarantees `disableScissor` runs
        // even if drawing throws; otherwise the clip would stay active for the rest of the screen.
        graphics.enableScissor(
            graphLayout.viewport.x,
            graphLayout.viewport.y,
            graphLayout.viewport.right,
            graphLayout.viewport.bottom
        )
        try {
            curveNames.forEachIndexed { rowIndex, curveName ->
                if (!graphLayout.fullyVisible(rowIndex)) return@forEachIndexed
                val graph = graphLayout.graphs[rowIndex]
                // A graph of 2 px or less has no interior inside its border, so nothing is drawn
                // for it.
                if (graph.width <= 2 || graph.height <= 2) return@forEachIndexed
                val color = host.curveColor(rowIndex)
                val isSelected = curveName == selectedCurveName
                graphics.fill(graph.x, graph.y, graph.right, graph.bottom, -2011160284)
                host.border(graphics, graph, if (isSelected) color else -2008397235)
                val range = valueRangeFor(document, curveName)
                renderGrid(graphics, graph, document, range)
                renderSamples(graphics, graph, curveName, color, mouseX, mouseY, showTooltip = true, document = document)
                renderCurveRowControls(
                    graphics = graphics,
                    rect = rect,
                    graph = graph,
                    curveName = curveName,
                    color = color,
                    isSelected = isSelected,
                    mouseX = mouseX,
                    mouseY = mouseY,
                    document = document,
                )
                // The playhead is clamped so its 2 px line stays inside the graph even when
                // `scrubTime` lies outside the view window.
                val playX = timeToX(graph, document, document.scrubTime).coerceIn(graph.x, graph.right - 2)
                graphics.fill(playX, graph.y, playX + 2, graph.bottom, -1002662)

                if (isSelected) {
                    // The value readout is drawn only on the selected row, and only when the
                    // document returns a value at the scrub time.
                    document.selectedCurveKeyValue(document.scrubTime)?.let { value ->
                        val valueLabel = aeText("curve.value_label", document.timelineTimeLabel(document.scrubTime), host.formatFloat(value))
                        host.drawScaledString(
                            graphics = graphics,
                            text = host.fitScaledText(valueLabel, graph.width - 8),
                            x = graph.x + 4,
                            y = graph.y + 4,
                            color = -2631721
                        )
                    }
                }
            }
        } finally {
            graphics.disableScissor()
        }

        // The range bar maps the full `timelineLength`, not the view window. The lighter span
        // marks viewStart..viewEnd and is kept at least 1 px wide, so it stays visible when the
        // window is tiny.
        val trackRect = rangeRect(rect)
        graphics.fill(trackRect.x, trackRect.y, trackRect.right, trackRect.bottom, -13881291)
        val windowStartX = rangeTimeToX(trackRect, document, document.viewStart)
        val windowEndX = rangeTimeToX(trackRect, document, document.viewEnd)
        graphics.fill(windowStartX, trackRect.y, windowEndX.coerceAtLeast(windowStartX + 1), trackRect.bottom, -9465987)
        val scrubX = rangeTimeToX(trackRect, document, document.scrubTime)
        graphics.fill(scrubX, trackRect.y - 2, scrubX + 2, trackRect.bottom + 2, -1002662)
        // The time tooltip is offered only while the mouse is over a fully visible graph.
        val anyHovered = graphLayout.graphs.indices.any {
            graphLayout.fullyVisible(it) && graphLayout.graphs[it].contains(mouseX, mouseY)
        }
        if (anyHovered) {
            host.offerHoverTooltip(aeText("curve.time_tooltip", document.timelineTimeLabel(document.scrubTime)))
        }
    }

    /**
     * 稳定行使用左列控件槽位，窄行将重要性较低的范围选项压缩，标签永远不会被兄弟控件盖住。
     */
    private fun renderCurveRowControls(
        graphics: GuiGraphics,
        rect: Rect,
        graph: Rect,
        curveName: String,
        color: Int,
        isSelected: Boolean,
        mouseX: Int,
        mouseY: Int,
        document: AnimationEditorDocument
    ) {
        // `scopeIncludesDescendants` is null for curves without a scope option. Both scope texts
        // are then null, both widths are 0, and no control is drawn.
        val displayName = document.curveDisplayName(curveName)
        val scopeIncludesDescendants = document.actionBoneCurveIncludesDescendants(curveName)
        val rowStartX = rect.x + 8
        val rowEndX = graph.x - 5
        val fullScopeText = scopeIncludesDescendants?.let { descendants ->
            aeText(if (descendants) "curve.scope.descendants" else "curve.scope.self_only")
        }
        // The full width is max(text+18, 54) and the compact width is max(text+10, 22), matching
        // the selector and button sizing used in the header apart from the 3 px gap.
        val fullControlWidth = fullScopeText?.let { (host.scaledTextWidth(it) + 18).coerceAtLeast(54) } ?: 0
        val compactScopeText = scopeIncludesDescendants?.let { descendants ->
            aeText(if (descendants) "curve.scope.descendants_short" else "curve.scope.self_only_short")
        }
        val compactControlWidth = compactScopeText?.let { (host.scaledTextWidth(it) + 10).coerceAtLeast(22) } ?: 0
        // Keeps the name's claim on row space between 36 and 72 px, whatever the label's real
        // width.
        val desiredNameWidth = host.scaledTextWidth(displayName)
            .coerceIn(MIN_CURVE_NAME_WIDTH, PREFERRED_CURVE_NAME_WIDTH)
        val controlWidth = AnimationEditorCurveLaneLayout.controlWidthKeepingNameVisible(
            availableWidth = (rowEndX - rowStartX).coerceAtLeast(0),
            fullControlsWidth = fullControlWidth,
            compactControlsWidth = compactControlWidth,
            desiredNameWidth = desiredNameWidth
        )
        // Compact mode applies only when the layout picked the compact width and that width
        // differs from the full width. When both widths are equal, the full selector is kept.
        val compactScope = fullScopeText != null &&
            controlWidth == compactControlWidth &&
            compactControlWidth != fullControlWidth
        val layout = AnimationEditorCurveLaneLayout.rowControls(
            labelX = rowStartX,
            labelRight = rowEndX,
            controlsWidth = controlWidth
        )
        // Centers one text line vertically. If the graph is shorter than a line, the text starts
        // at the graph top instead of above it.
        val textY = graph.y + ((graph.height - host.scaledLineHeight()) / 2).coerceAtLeast(0)
        if (layout.nameWidth > 0) {
            host.drawScaledString(
                graphics = graphics,
                text = host.fitScaledText(displayName, layout.nameWidth),
                x = rowStartX,
                y = textY,
                color = if (isSelected) color else -5723992
            )
            // The full name is offered as a tooltip only when it was truncated and the mouse is
            // over the label area.
            if (host.scaledTextWidth(displayName) > layout.nameWidth &&
                Rect(rowStartX, graph.y, layout.nameWidth, graph.height).contains(mouseX, mouseY)
            ) {
                host.offerHoverTooltip(displayName)
            }
        }
        // Scope controls need a row at least 16 px tall and a nonzero control width; otherwise
        // only the name is drawn.
        if (graph.height < 16 || controlWidth <= 0) return

        val buttonY = graph.y + ((graph.height - 16) / 2).coerceAtLeast(0)
        fullScopeText?.let { scopeText ->
            val buttonX = layout.controlsX
            // The scope menu opens 2 px below the 16 px button, at the button's x.
            val openMenu = {
                host.openCurveScopeMenu(
                    curveName,
                    scopeIncludesDescendants == true,
                    buttonX,
                    buttonY + 16 + 2
                )
            }
            if (compactScope) {
                // The short text is non-null whenever `fullScopeText` is, because both derive from
                // the same non-null scope flag.
                host.tinyButton(
                    graphics = graphics,
                    x = buttonX,
                    y = buttonY,
                    text = compactScopeText ?: "",
                    mouseX = mouseX,
                    mouseY = mouseY,
                    enabled = true,
                    tooltip = aeText("curve.scope.tooltip"),
                    action = openMenu
                )
            } else {
                host.tinySelector(
                    graphics = graphics,
                    x = buttonX,
                    y = buttonY,
                    text = scopeText,
                    mouseX = mouseX,
                    mouseY = mouseY,
                    enabled = true,
                    tooltip = aeText("curve.scope.tooltip"),
                    action = openMenu
                )
            }
        }
    }

    /**
     * Returns [-1, 1] when no curve name is given; otherwise uses the same range the row is drawn
     * with.
     */
    fun selectedValueRange(document: AnimationEditorDocument, curveName: String? = document.selectedCurveName): CurveValueRange =
        curveName?.let { valueRangeFor(document, it) } ?: CurveValueRange(-1f, 1f)

    fun valueAt(rect: Rect, mouseY: Double, range: CurveValueRange): Float = AnimationEditorCurvePlot.valueAt(rect, mouseY, range)

    /**
     * Finds the fully visible row under the mouse, then the nearest key inside the view window
     * that is within 6 px on both axes. Key positions are clamped exactly as in `renderSamples`.
     * Candidates are compared by squared distance: a key at dx 2, dy 2 (8) beats one at dx 5, dy 0
     * (25). On a tie the first key wins. Every key in the window is tested, not only the thinned
     * markers that are drawn.
     */
    fun keyAt(rect: Rect, document: AnimationEditorDocument, mouseX: Double, mouseY: Double): CurveLaneKeyHit? {
        val curveNames = document.curveNames()
        val graphLayout = AnimationEditorCurveLaneLayout.rowGeometry(
            rect = rect,
            timelineTrackArea = host.timelineTrackArea(rect),
            curveCount = curveNames.size,
            requestedScroll = rowScroll
        )
        val graphs = graphLayout.graphs
        val rowIndex = graphs.indices.firstOrNull {
            graphLayout.fullyVisible(it) && graphs[it].contains(mouseX, mouseY)
        } ?: return null
        val curveName = curveNames[rowIndex]
        val keys = document.curveKeySamples(curveName)
        if (keys.isEmpty()) return null
        val graph = graphs[rowIndex]
        if (graph.width <= 2 || graph.height <= 2) return null
        val range = valueRangeFor(document, curveName)
        val target = keys
            .asSequence()
            .filter { it.time in document.viewStart..document.viewEnd }
            .map { sample ->
                val x = timeToX(graph, document, sample.time).coerceIn(graph.x + 1, graph.right - 2)
                val y = AnimationEditorCurvePlot.y(graph, range, sample.value).coerceIn(graph.y + 1, graph.bottom - 2)
                Triple(sample.time, abs(mouseX - x), abs(mouseY - y))
            }
            .filter { (_, horizontal, vertical) -> horizontal <= 6.0 && vertical <= 6.0 }
            .minByOrNull { (_, horizontal, vertical) -> horizontal * horizontal + vertical * vertical }
            ?: return null
        return CurveLaneKeyHit(curveName, target.first)
    }

    /**
     * Uses the raw `rowScroll` and ignores visibility. A null or unknown curve name gives index
     * -1, which is coerced to the first row.
     */
    fun graphRect(rect: Rect, document: AnimationEditorDocument, curveName: String? = document.selectedCurveName): Rect {
        val curveNames = document.curveNames()
        val graphs = AnimationEditorCurveLaneLayout.graphRects(
            rect = rect,
            timelineTrackArea = host.timelineTrackArea(rect),
            curveCount = curveNames.size,
            scroll = rowScroll
        )
        val index = curveNames.indexOf(curveName).coerceAtLeast(0).coerceAtMost(graphs.lastIndex)
        return graphs[index]
    }

    /**
     * Matches only the vertical band of a fully visible row and ignores x, so a click in the label
     * column left of a graph still resolves to that row.
     */
    fun curveAt(rect: Rect, document: AnimationEditorDocument, mouseY: Double): String? {
        val curveNames = document.curveNames()
        if (curveNames.isEmpty()) return null
        val graphLayout = AnimationEditorCurveLaneLayout.rowGeometry(
            rect = rect,
            timelineTrackArea = host.timelineTrackArea(rect),
            curveCount = curveNames.size,
            requestedScroll = rowScroll
        )
        val index = graphLayout.graphs.indices.firstOrNull { index ->
            graphLayout.fullyVisible(index) && mouseY >= graphLayout.graphs[index].y && mouseY < graphLayout.graphs[index].bottom
        } ?: return null
        return curveNames[index]
    }

    /**
     * Projects the same visible line samples and value range that `renderSamples` draws, then
     * accepts the mouse if it is within 6 px of that polyline.
     */
    fun curveLineAt(rect: Rect, document: AnimationEditorDocument, mouseX: Double, mouseY: Double): String? {
        val curveNames = document.curveNames()
        if (curveNames.isEmpty()) return null
        val graphLayout = AnimationEditorCurveLaneLayout.rowGeometry(
            rect = rect,
            timelineTrackArea = host.timelineTrackArea(rect),
            curveCount = curveNames.size,
            requestedScroll = rowScroll
        )
        val rowIndex = graphLayout.graphs.indices.firstOrNull {
            graphLayout.fullyVisible(it) && graphLayout.graphs[it].contains(mouseX, mouseY)
        } ?: return null
        val graph = graphLayout.graphs[rowIndex]
        if (graph.width <= 2 || graph.height <= 2) return null
        val curveName = curveNames[rowIndex]
        val samples = AnimationEditorCurvePlot.visibleLineSamples(document.curvePlotSamples(curveName), document.viewStart, document.viewEnd)
        val projected = AnimationEditorCurvePlot.project(samples, graph, document.viewStart, document.viewEnd, valueRangeFor(document, curveName))
        return curveName.takeIf { AnimationEditorCurvePlot.isNearLine(projected, mouseX, mouseY, 6.0) }
    }

    /**
     * Shared by `render` and callers, so the range bar's hit area matches where it is drawn.
     */
    fun rangeRect(rect: Rect): Rect = AnimationEditorCurveLaneLayout.rangeRect(rect, host.timelineTrackArea(rect))

    /**
     * Draws into any given rect with the document's view window and the curve's value range.
     * Nothing is drawn unless the curve has both key samples and plot samples.
     */
    fun renderSamples(
        graphics: GuiGraphics,
        rect: Rect,
        curveName: String,
        color: Int,
        mouseX: Int,
        mouseY: Int,
        showTooltip: Boolean,
        document: AnimationEditorDocument
    ) {
        val keys = document.curveKeySamples(curveName)
        val samples = document.curvePlotSamples(curveName)
        if (keys.isEmpty() || samples.isEmpty() || rect.width <= 1 || rect.height <= 1) return
        val range = valueRangeFor(document, curveName)
        val visibleLineSamples = AnimationEditorCurvePlot.visibleLineSamples(samples, document.viewStart, document.viewEnd)
        val projectedLine = AnimationEditorCurvePlot.project(visibleLineSamples, rect, document.viewStart, document.viewEnd, range)
        if (projectedLine.isEmpty()) return

        // A one-pixel guide line across the graph's vertical middle, drawn beneath the curve.
        graphics.fill(rect.x, rect.y + rect.height / 2, rect.right, rect.y + rect.height / 2 + 1, 1429879357)
        // A single projected point is drawn as a flat line across the whole graph, because there
        // is no neighbor to draw a segment to.
        if (projectedLine.size == 1) {
            val singlePoint = projectedLine.first()
            graphics.fill(rect.x, singlePoint.y, rect.right, singlePoint.y + 1, color)
        } else {
            projectedLine.zipWithNext().forEach { (start, end) -> drawSegment(graphics, start.x, start.y, end.x, end.y, color) }
        }
        // Markers are thinned so drawn keys are at least 14 px apart. The scrub time and its 0.017
        // s tolerance are passed to the thinning as well.
        val renderableKeys = AnimationEditorCurvePlot.markerSamples(keys, rect, document.viewStart, document.viewEnd, document.scrubTime, minPixelSpacing = 14, scrubToleranceSeconds = 0.017f)
        val keyMarkers = AnimationEditorCurvePlot.project(renderableKeys, rect, document.viewStart, document.viewEnd, range)
        keyMarkers.forEach { marker ->
            val sample = marker.sample
            // Markers are pulled 1 px inside the graph, so a key exactly on an edge is still drawn
            // and hoverable.
            val x = marker.x.coerceIn(rect.x + 1, rect.right - 2)
            val y = marker.y.coerceIn(rect.y + 1, rect.bottom - 2)
            // Hover uses a 4 px box around the marker, which is tighter than the 6 px box `keyAt`
            // uses for clicks.
            val hovered = abs(mouseX - x) <= 4 && abs(mouseY - y) <= 4
            val pointColor = if (hovered) -2631721 else -2565928
            graphics.fill(x - 2, y - 2, x + 3, y + 3, -1441787370)
            graphics.fill(x - 1, y - 1, x + 2, y + 2, pointColor)
            if (hovered) {
                // The drag hint is shown only for graphs at least 32 px tall; shorter graphs show
                // the click hint.
                val hint = if (rect.height >= 32) aeText("curve.drag_hint") else aeText("curve.click_hint")
                host.setHoverTooltip(aeText("curve.point_tooltip", document.curveDisplayName(curveName), document.timelineTimeLabel(sample.time), host.formatFloat(sample.value), hint))
            }
        }
        // The range summary is only offered as a tooltip. A key tooltip set above can take
        // priority over it, depending on how `Host` handles offers.
        if (showTooltip && rect.contains(mouseX, mouseY)) {
            host.offerHoverTooltip(aeText("curve.range_tooltip", document.curveDisplayName(curveName), keys.size, host.formatFloat(range.min), host.formatFloat(range.max)))
        }
    }

    /**
     * Draws five horizontal lines at 0, 1/4, 1/2, 3/4 and the full height. For a height of 40 they
     * fall at offsets 0, 10, 20, 30 and 40.
     */
    private fun renderGrid(graphics: GuiGraphics, rect: Rect, document: AnimationEditorDocument, range: CurveValueRange) {
        if (rect.width <= 1 || rect.height <= 1) return
        for (i in 0 until 5) {
            val t = i / 4f
            val y = rect.y + (rect.height * t).roundToInt()
            graphics.fill(rect.x, y, rect.right, y + 1, 1144666685)
        }
        // The span is floored at 0.01, so a collapsed view window still gives the tick-step helper
        // a positive span.
        val span = (document.viewEnd - document.viewStart).coerceAtLeast(0.01f)
        val step = host.niceTickStep(span)
        // The first tick is the first multiple of `step` at or after `viewStart`. For example, a
        // start of 0.3 with step 0.25 gives ceil(1.2)·0.25 = 0.5.
        var time = ceil(document.viewStart / step) * step
        // The 0.0001 slack keeps a tick that lands on `viewEnd` from being lost to float rounding.
        while (time <= document.viewEnd + 0.0001f) {
            val x = timeToX(rect, document, time)
            graphics.fill(x, rect.y, x + 1, rect.bottom, 859454013)
            time += step
        }
        // The zero line is drawn only when 0 lies inside the plotted range.
        if (0f in range.min..range.max) {
            val zeroY = AnimationEditorCurvePlot.y(rect, range, 0f)
            graphics.fill(rect.x, zeroY, rect.right, zeroY + 1, 2002480253)
        }
    }

    /**
     * Steps along the longer axis and places one 1×2 px cell per step; a zero-length segment still
     * gives one step. From (0,0) to (4,2): steps = 4, y = round(0.5·i), which plots (0,0), (1,1),
     * (2,1), (3,2) and (4,2).
     */
    private fun drawSegment(graphics: GuiGraphics, x0: Int, y0: Int, x1: Int, y1: Int, color: Int) {
        val dx = x1 - x0
        val dy = y1 - y0
        val steps = maxOf(abs(dx), abs(dy)).coerceAtLeast(1)
        for (step in 0..steps) {
            val t = step.toFloat() / steps
            val x = x0 + (dx * t).roundToInt()
            val y = y0 + (dy * t).roundToInt()
            graphics.fill(x, y, x + 1, y + 1, color)
            graphics.fill(x, y + 1, x + 1, y + 2, color)
        }
    }

    private fun valueRange(samples: List<AnimationEditorCurveSample>): CurveValueRange = AnimationEditorCurvePlot.valueRange(samples)

    /**
     * Every other curve gets its range from its plot samples.
     */
    private fun valueRangeFor(document: AnimationEditorDocument, curveName: String): CurveValueRange =
        // 行为权重曲线始终绘制到 [0, 1]。仅覆盖语义域，不会修改动画文档中的任何内容。
        if (document.isActionWeightCurve(curveName)) CurveValueRange(0f, 1f)
        else valueRange(document.curvePlotSamples(curveName))

    /**
     * Maps time across the current view window (viewStart..viewEnd) within `rect`.
     */
    private fun timeToX(rect: Rect, document: AnimationEditorDocument, time: Float): Int =
        AnimationEditorTimelineScale.timeToX(rect, document.viewStart, document.viewEnd, time)

    /**
     * Maps time across the full timeline length. Only the range bar uses this mapping.
     */
    private fun rangeTimeToX(rect: Rect, document: AnimationEditorDocument, time: Float): Int =
        AnimationEditorTimelineScale.rangeTimeToX(rect, document.timelineLength, time)

    /**
     * Estimates header button width, with a trailing 3 px gap, to decide between full and compact
     * labels. It draws nothing.
     */
    private fun tinyButtonWidth(text: String): Int = (host.scaledTextWidth(text) + 10).coerceAtLeast(22) + 3

    /**
     * The same width estimate for selector controls, which use a larger minimum and padding.
     */
    private fun tinySelectorWidth(text: String): Int = (host.scaledTextWidth(text) + 18).coerceAtLeast(54) + 3

    companion object {
        /** 曲线名称标签期望宽度的下限与上限。 */
        private const val MIN_CURVE_NAME_WIDTH = 36
        private const val PREFERRED_CURVE_NAME_WIDTH = 72
    }
}
