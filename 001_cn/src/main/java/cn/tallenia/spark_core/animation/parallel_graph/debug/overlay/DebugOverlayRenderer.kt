/*
 * Draws client-only debug panels over the HUD after each GUI render, reading visibility flags,
 * layout settings, frame snapshots and the target entity or graph from DebugBridge. onRenderGui is
 * the single entry point and chooses one of four outcomes: nothing, only the stair-stage panel, a
 * "no data" panel with a throttled hook reattach, or the full set of panels anchored to screen
 * corners. Every panel follows the same pattern: collect text lines, measure them with § colour
 * codes stripped, size a box from padding and line height, draw it with drawPanelBackground, then
 * draw the lines top to bottom. The object keeps state across frames: the last reattach time, and
 * per-foot offsetY minimum and maximum values that are cleared every ten seconds.
 */
package cn.tallenia.spark_core.animation.parallel_graph.debug.overlay

import cn.tallenia.spark_core.animation.IAnimatable
import cn.tallenia.spark_core.animation.parallel_graph.debug.FrameDebugData
import cn.tallenia.spark_core.animation.parallel_graph.debug.TransitionSnapshot
import cn.tallenia.spark_core.animation.parallel_graph.debug.gizmo.DebugGizmoSystem
import net.minecraft.client.Minecraft
import net.minecraft.client.gui.GuiGraphics
import net.minecraft.world.phys.Vec3
import net.neoforged.api.distmarker.Dist
import net.neoforged.api.distmarker.OnlyIn
import net.neoforged.bus.api.SubscribeEvent
import net.neoforged.neoforge.client.event.RenderGuiEvent

/**
 * 调试覆盖层渲染器
 *
 * 在屏幕上渲染调试面板，显示：
 * - 状态机状态和转换
 * - 节点权重
 * - 性能数据
 * - IK 环境诊断
 */
@OnlyIn(Dist.CLIENT)
object DebugOverlayRenderer {

    /**
     * Fetched from Minecraft.getInstance() on every access, so the object never holds a client
     * reference of its own.
     */
    private val mc: Minecraft get() = Minecraft.getInstance()

    /** 上次尝试重新挂载的时间戳（毫秒） */
    private var lastReattachAttemptMs: Long = 0L
    /** 重新挂载冷却时间（1秒） */
    private const val REATTACH_COOLDOWN_MS = 1000L

    /** 左脚 offsetY 历史最小/最大值 */
    private var leftOffsetYMin: Float = Float.MAX_VALUE
    /**
     * Starts at the most negative float so that the first finite sample replaces it; fmtMinMax
     * recognises this value and prints N/A until a sample arrives.
     */
    private var leftOffsetYMax: Float = -Float.MAX_VALUE

    /** 右脚 offsetY 历史最小/最大值 */
    private var rightOffsetYMin: Float = Float.MAX_VALUE
    /**
     * Uses the same sentinel pair as the left foot and is cleared together with it in
     * renderIKPanel.
     */
    private var rightOffsetYMax: Float = -Float.MAX_VALUE

    /** 上次重置时间（10秒自动重置） */
    private var lastStatsResetTime: Long = 0L
    /**
     * Compared against lastStatsResetTime with a strict greater-than; because that timestamp
     * starts at 0, the first IK panel render always performs a reset.
     */
    private const val STATS_RESET_INTERVAL_MS = 10000L

    /**
     * 渲染事件监听 - 仅在调试覆盖层或 PredictIK 轨迹可见时工作
     */
    @SubscribeEvent
    fun onRenderGui(event: RenderGuiEvent.Post) {
        // 检查是否需要渲染
        val showDebugOverlay = DebugBridge.overlayVisible
        val showPredictIkEvidence = DebugBridge.predictIkTrajectoryVisible
        // With both flags off the handler returns before it touches the window or the config, so a
        // hidden overlay costs almost nothing per frame.
        if (!showDebugOverlay && !showPredictIkEvidence) return

        val graphics = event.guiGraphics
        val config = DebugBridge.config
        // Uses GUI-scaled sizes, so every panel coordinate below is in scaled units, not raw
        // pixels.
        val screenWidth = mc.window.guiScaledWidth
        val screenHeight = mc.window.guiScaledHeight

        // Only the PredictIK trajectory is enabled here, so just the stair-stage panel is drawn. x
        // is a right edge because that panel subtracts its own width.
        if (!showDebugOverlay) {
            val x = screenWidth - config.panelMargin
            renderStairStagePanel(graphics, config, x, config.panelMargin)
            return
        }

        // 检查 DebugSnapshot 是否过期
        val isExpired = DebugBridge.isSnapshotExpired
        // An expired snapshot takes priority over the panels: no snapshot data is read, and only
        // the "no data" box is shown, plus the stair-stage panel if evidence is on.
        if (isExpired) {
            // Runs before drawing and is throttled inside, so calling it every frame while expired
            // triggers at most one attempt per second.
            tryReattachHook()
            renderExpiredOverlay(graphics)
            if (showPredictIkEvidence) {
                renderStairStagePanel(graphics, config, screenWidth - config.panelMargin, config.panelMargin)
            }
            return
        }

        // 获取快照
        val snapshot = DebugBridge.getCurrentSnapshot() ?: return

        // A stale snapshot is still rendered in full; the only difference is the state-machine
        // flag and the centred warning at the end.
        val isStale = DebugBridge.isSnapshotStale

        // 渲染各个面板
        if (DebugBridge.stateMachinePanelVisible) {
            // panelMargin is passed as rightX here, but renderStateMachinePanel uses that value as
            // the panel's left edge, which puts it in the top-left corner.
            renderStateMachinePanel(graphics, snapshot, config, config.panelMargin, config.panelMargin, isStale)
        }

        if (DebugBridge.weightsPanelVisible) {
            // The right edge is inset by the margin, and the panel subtracts its own width from
            // it.
            renderWeightsPanel(graphics, snapshot, config, screenWidth - config.panelMargin, config.panelMargin)
        }

        if (DebugBridge.performancePanelVisible) {
            // A bottom edge is passed in; the panel subtracts its own height so that it grows
            // upward from the margin.
            renderPerformancePanel(graphics, snapshot, config, config.panelMargin, screenHeight - config.panelMargin)
        }

        // IK 面板在右侧偏上位置
        val ikPanelEndY = renderIKPanel(graphics, snapshot, config, screenWidth - config.panelMargin, screenHeight / 4)
        // The PredictIK panel is stacked under the IK panel using the returned bottom Y. When the
        // IK panel draws nothing, that value is screenHeight / 4, so the stacked panel starts
        // there.
        if (showPredictIkEvidence) {
            renderPredictIkPanel(graphics, config, screenWidth - config.panelMargin, ikPanelEndY + config.panelMargin)
        }

        // 渲染 Gizmo 相机状态面板
        if (DebugGizmoSystem.enabled) {
            // Anchored bottom-right; the camera panel computes its own top-left from its measured
            // size.
            renderCameraPanel(graphics, config, screenWidth - config.panelMargin, screenHeight - config.panelMargin)
        }

        // 显示 staleness 警告
        if (isStale) {
            // The age in milliseconds is embedded in the text, so the width is measured per frame
            // before centring.
            val staleMsg = "§c[STALE: ${DebugBridge.snapshotAgeMs}ms]"
            val msgWidth = mc.font.width(staleMsg)
            // Centred by subtracting half the measured width from mid-screen, for example 480 / 2
            // - 60 / 2 = 210 for a 60-wide message on a 480-wide screen.
            graphics.drawString(mc.font, staleMsg, screenWidth / 2 - msgWidth / 2, config.panelMargin, 0xFFFF4444.toInt())
        }
    }

    /**
     * 渲染过期/空数据覆盖层
     */
    private fun renderExpiredOverlay(graphics: GuiGraphics) {
        val font = mc.font
        val config = DebugBridge.config

        val message = "§c[DEBUG: No Data]"
        val subMessage = "§7Target entity not found or graph not running"

        val screenWidth = mc.window.guiScaledWidth

        val messageWidth = font.width(message)
        val subMessageWidth = font.width(subMessage)
        // The box is as wide as the longer of the two fixed lines; the § codes are counted as
        // drawn by font.width here, not stripped.
        val maxWidth = maxOf(messageWidth, subMessageWidth)

        val panelWidth = maxWidth + config.panelPadding * 2
        // Two text lines plus padding above and below, for example 2 * 10 + 4 * 2 = 28 with a line
        // height of 10 and padding of 4.
        val panelHeight = config.lineHeight * 2 + config.panelPadding * 2
        val panelX = config.panelMargin
        val panelY = config.panelMargin

        drawPanelBackground(graphics, panelX, panelY, panelWidth, panelHeight, config.panelBackgroundAlpha)

        graphics.drawString(font, message, panelX + config.panelPadding, panelY + config.panelPadding, 0xFFFF4444.toInt())
        // The second line sits exactly one line height below the first, in grey.
        graphics.drawString(font, subMessage, panelX + config.panelPadding, panelY + config.panelPadding + config.lineHeight, 0x888888)
    }

    // ==================== 各面板渲染 ====================

    /**
     * 渲染节点权重面板（右上角）
     */
    private fun renderWeightsPanel(graphics: GuiGraphics, snapshot: FrameDebugData, config: DebugOverlayConfig, rightX: Int, topY: Int) {
        val font = mc.font
        val padding = config.panelPadding
        val lineHeight = config.lineHeight

        // 按权重降序排序，只显示有权重的节点
        val weightedNodes = snapshot.updatePhase.nodeStates.values
            .filter { it.isActive && it.weight > 0f }
            .sortedByDescending { it.weight }
            .take(config.maxWeightPanelNodes)

        // With no active node of positive weight the panel is skipped entirely, so no empty box or
        // title appears.
        if (weightedNodes.isEmpty()) return

        // 预计算每个节点的换行后的行数和最大宽度
        val nodeIdLines = weightedNodes.map { node ->
            node to wrapNodeId(node.nodeId, config.weightPanelIdCharsPerLine)
        }
        // The label column is as wide as the widest wrapped line of any node; the bars of all
        // nodes then share one x position.
        val maxLabelWidth = nodeIdLines.maxOfOrNull { (_, lines) ->
            lines.maxOf { font.width(it) }
        } ?: 0
        // Counts wrapped lines, not nodes, because a long ID takes several rows and the height
        // must include every one of them.
        val totalLines = nodeIdLines.sumOf { it.second.size }

        val barWidth = 60  // 进度条宽度
        val valueTextWidth = 40  // "0.99" 权重值文本宽度
        // Three paddings: left edge, the gap between labels and bar, and right edge;
        // valueTextWidth reserves room for the weight text drawn 4 px after the bar.
        val panelWidth = maxLabelWidth + barWidth + valueTextWidth + padding * 3
        // For example, three nodes where one wraps to two lines give totalLines = 4, so with
        // lineHeight 10 and padding 4 the height is 5 * 10 + 8 = 58.
        val panelHeight = (totalLines + 1) * lineHeight + padding * 2  // +1 for title line
        // Right-aligned: the panel is placed so its right edge lands on rightX.
        val panelX = rightX - panelWidth
        val panelY = topY

        // 绘制背景
        drawPanelBackground(graphics, panelX, panelY, panelWidth, panelHeight, config.panelBackgroundAlpha)

        // 绘制标题
        graphics.drawString(font, "§e[Weights]", panelX + padding, panelY + padding, 0xFFFFFF)

        // 绘制节点权重
        var y = panelY + padding + lineHeight
        nodeIdLines.forEach { (node, wrappedLines) ->
            val color = getNodeTypeColor(node.nodeType)
            // This value is the same for every node, because it depends only on the shared label
            // width.
            val barX = panelX + padding + maxLabelWidth + padding

            // Proportional fill with clamping: weight 0.5 gives 30 of 60 px, and a weight above 1
            // is held at 60.
            val barFillWidth = (barWidth * node.weight).toInt().coerceIn(0, barWidth)
            val valueText = "%.2f".format(node.weight)

            wrappedLines.forEachIndexed { index, line ->
                val lineY = y
                graphics.drawString(font, line, panelX + padding, lineY, color)
                // 权重进度条和数值只在第一行显示
                if (index == 0) {
                    // The bar is inset 2 px at the top and bottom of the row so that adjacent rows
                    // do not touch.
                    drawWeightBar(graphics, barX, lineY + 2, barFillWidth, lineHeight - 4, color)
                    graphics.drawString(font, valueText, barX + barWidth + 4, lineY, 0xCCCCCC)
                }
                // Advances per wrapped line, so the next node starts below all the rows of the
                // current one.
                y += lineHeight
            }
        }
    }

    /**
     * 渲染状态机面板（左上角）
     */
    private fun renderStateMachinePanel(graphics: GuiGraphics, snapshot: FrameDebugData, config: DebugOverlayConfig, rightX: Int, topY: Int, isStale: Boolean = false) {
        val font = mc.font
        val padding = config.panelPadding
        val lineHeight = config.lineHeight

        // Only nodes that carry a state machine are listed; the order follows the map's values
        // iteration.
        val stateMachines = snapshot.updatePhase.nodeStates.values
            .filter { it.stateMachine != null }

        // No state machines means no panel; the title alone is never drawn.
        if (stateMachines.isEmpty()) return

        // 计算面板内容
        val lines = mutableListOf<LineContent>()

        lines.add(PanelLine("§e[State Machine]", 0xFFFFFF))

        stateMachines.forEach { smNode ->
            val sm = smNode.stateMachine ?: return@forEach
            // Node header in grey, followed by indented state and elapsed-time rows; a null
            // current state prints "none".
            lines.add(PanelLine("§7${smNode.nodeId}", 0xAAAAAA))
            lines.add(PanelLine("  State: §a${sm.currentStateId ?: "none"}", 0xFF00FF88.toInt()))
            lines.add(PanelLine("  Time: ${String.format("%.2f", sm.stateElapsedTime)}s", 0xCCCCCC))

            sm.activeTransitions.forEach { transition ->
                lines.add(PanelLine("  §7${transition.fromStateId} §f→ §a${transition.toStateId}", 0xFFAAAAFF.toInt()))
                // Each transition adds two rows: the from→to label and a bar row that is sized and
                // filled in the drawing loop below.
                lines.add(TransitionProgressLine(transition))
            }
        }

        // 计算面板尺寸
        val maxWidth = lines.maxOfOrNull { line ->
            when (line) {
                // 移除 Minecraft 颜色代码（§ 后跟一个字符）后再计算宽度
                is PanelLine -> font.width(line.text.replace(Regex("§[0-9a-fk-or]"), ""))
                // 转场进度行（固定 100 像素）
                is TransitionProgressLine -> 100
            }
        } ?: 0

        // Adds 20 beyond the text width. In the drawing loop the bar width works out to panelWidth
        // - 2*padding - 20, which equals maxWidth, starting 10 px in.
        val panelWidth = maxWidth + padding * 2 + 20
        val panelHeight = lines.size * lineHeight + padding * 2
        // Unlike the right-anchored panels, the incoming x is used directly as the left edge.
        val panelX = rightX
        val panelY = topY

        // 绘制背景
        drawPanelBackground(graphics, panelX, panelY, panelWidth, panelHeight, config.panelBackgroundAlpha)

        // 绘制内容
        var y = panelY + padding
        // The when over the sealed LineContent is exhaustive, so adding a new line type forces
        // both the measuring and drawing branches to handle it.
        lines.forEach { line ->
            when (line) {
                is PanelLine -> {
                    graphics.drawString(font, line.text, panelX + padding, y, line.color)
                }
                is TransitionProgressLine -> {
                    // 绘制转场进度条
                    val barX = panelX + padding + 10
                    val barWidth = panelWidth - padding * 2 - 20
                    // Fill follows the transition alpha directly, for example alpha 0.25 on a
                    // 100-px bar gives 25 px; the percent text truncates alpha*100 to an integer.
                    val fillWidth = (barWidth * line.transition.alpha).toInt()

                    // 背景
                    graphics.fill(barX, y + 2, barX + barWidth, y + lineHeight - 2, 0x44FFFFFF)
                    // 进度
                    graphics.fill(barX, y + 2, barX + fillWidth, y + lineHeight - 2, 0xFFAAAAFF.toInt())

                    // 百分比
                    val percent = (line.transition.alpha * 100).toInt()
                    graphics.drawString(font, "$percent%", barX + barWidth + 4, y, 0xCCCCCC)
                }
            }
            // Each row, bar rows included, uses one line height, which keeps the row count
            // consistent with panelHeight.
            y += lineHeight
        }
    }

    /**
     * 渲染性能数据面板（左下角）
     */
    private fun renderPerformancePanel(graphics: GuiGraphics, snapshot: FrameDebugData, config: DebugOverlayConfig, leftX: Int, bottomY: Int) {
        // A local class is enough here, because only the title and total flags affect colour and
        // the warning marker.
        data class PerfLine(
            val text: String,
            val isTitle: Boolean = false,
            val isTotalLine: Boolean = false
        )

        val font = mc.font
        val padding = config.panelPadding
        val lineHeight = config.lineHeight
        val perf = snapshot.performance

        // A strict comparison: a total exactly equal to the threshold does not count as over it.
        val isOverThreshold = perf.totalDurationMs > config.performanceWarningThresholdMs

        // 构建内容
        val lines = listOf(
            PerfLine("§e[Performance]", isTitle = true),
            PerfLine("Update: ${String.format("%.2f", perf.updateDurationMs)}ms"),
            PerfLine("Evaluate: ${String.format("%.2f", perf.evaluateDurationMs)}ms"),
            PerfLine("Total: ${String.format("%.2f", perf.totalDurationMs)}ms", isTotalLine = true),
            // 活跃节点数 / 总节点数
            PerfLine("Active: ${perf.activeNodeCount}/${perf.totalNodeCount} nodes")
        )

        val maxWidth = lines.maxOfOrNull {
            font.width(it.text.replace(Regex("§[0-9a-fk-or]"), ""))
        } ?: 0

        // 20 extra pixels are reserved only while over the threshold, to fit the "(!)" marker on
        // the total row.
        val panelWidth = maxWidth + padding * 2 + (if (isOverThreshold) 20 else 0)
        val panelHeight = lines.size * lineHeight + padding * 2
        val panelX = leftX
        // Bottom-anchored: the top is derived from the computed height so the box ends at bottomY.
        val panelY = bottomY - panelHeight

        drawPanelBackground(graphics, panelX, panelY, panelWidth, panelHeight, config.panelBackgroundAlpha)

        var y = panelY + padding
        lines.forEach { line ->
            val color = when {
                line.isTitle -> 0xFFFFFF
                // The total row turns red only when over the threshold; every other non-title row
                // stays light grey.
                line.isTotalLine && isOverThreshold -> 0xFFFF4444.toInt()
                else -> 0xCCCCCC
            }
            graphics.drawString(font, line.text, panelX + padding, y, color)

            // 警告图标
            if (line.isTotalLine && isOverThreshold) {
                // Placed 16 px left of the inner right edge, inside the 20 px reserved above.
                graphics.drawString(font, "§c(!)", panelX + panelWidth - padding - 16, y, 0xFFFF4444.toInt())
            }

            y += lineHeight
        }
    }


    // ==================== 辅助方法 ====================

    /**
     * 尝试重新挂载调试钩子
     *
     * 当 DebugSnapshot 过期时调用，检查是否需要重新挂载调试钩子。
     * 有冷却机制避免频繁尝试。
     */
    private fun tryReattachHook() {
        val currentTime = System.currentTimeMillis()

        // 检查冷却时间
        if (currentTime - lastReattachAttemptMs < REATTACH_COOLDOWN_MS) {
            return
        }

        // The timestamp is stored before the graph lookup, so a missing graph still uses up the
        // cooldown window.
        lastReattachAttemptMs = currentTime

        // Without a target graph there is nothing to check, so the method stops here.
        val graph = DebugBridge.getTargetGraphInstance() ?: return

        // 检查是否需要重新挂载
        if (!DebugBridge.isBridgeHookAttached(graph)) {
            // 钩子未挂载，通过切换覆盖层可见性重新挂载
            DebugBridge.overlayVisible = false
            // Setting the flag false and then true leaves the overlay visible afterwards; any
            // reattachment is carried out by DebugBridge on that change.
            DebugBridge.overlayVisible = true
        }
    }

    /**
     * 绘制面板背景
     */
    private fun drawPanelBackground(graphics: GuiGraphics, x: Int, y: Int, width: Int, height: Int, alpha: Int) {
        // The alpha is moved into the top byte over black, for example alpha 0x80 gives
        // 0x80000000.
        val bgColor = (alpha shl 24) or 0x000000
        graphics.fill(x, y, x + width, y + height, bgColor)

        // 绘制边框
        val borderColor = 0x44FFFFFF
        // Four 1-px strips are drawn over the background, and they overlap at the corners.
        graphics.fill(x, y, x + width, y + 1, borderColor)  // 上
        graphics.fill(x, y + height - 1, x + width, y + height, borderColor)  // 下
        graphics.fill(x, y, x + 1, y + height, borderColor)  // 左
        graphics.fill(x + width - 1, y, x + width, y + height, borderColor)  // 右
    }

    /**
     * 绘制权重进度条
     */
    private fun drawWeightBar(graphics: GuiGraphics, x: Int, y: Int, width: Int, height: Int, color: Int) {
        // A fixed 60 px matching the caller's barWidth; the width parameter is only the filled
        // portion.
        val barWidth = 60
        // 背景
        graphics.fill(x, y, x + barWidth, y + height, 0x33FFFFFF)
        // 填充
        if (width > 0) {
            // A zero fill skips the second fill call, leaving only the faint track.
            graphics.fill(x, y, x + width, y + height, color)
        }
    }

    /**
     * 将节点 ID 按指定字符数换行
     * @param nodeId 节点 ID
     * @param charsPerLine 每行字符数
     * @return 换行后的行列表
     */
    private fun wrapNodeId(nodeId: String, charsPerLine: Int): List<String> {
        // A non-positive width or an ID that already fits returns the ID unchanged as one line;
        // this also avoids an endless loop when the chunk size is 0.
        if (charsPerLine <= 0 || nodeId.length <= charsPerLine) {
            return listOf(nodeId)
        }
        val lines = mutableListOf<String>()
        var rest = nodeId
        // Splits into fixed-size chunks, for example "abcdefghij" with 4 per line gives "abcd",
        // "efgh", "ij".
        while (rest.isNotEmpty()) {
            val chunk = rest.take(charsPerLine)
            lines.add(chunk)
            rest = rest.drop(charsPerLine)
        }
        return lines
    }

    /**
     * 获取节点类型颜色
     */
    private fun getNodeTypeColor(nodeType: String): Int {
        // Matching is case-insensitive, and any unknown type falls back to opaque white.
        return when (nodeType.uppercase()) {
            "SOURCE" -> 0xFF10B981.toInt()
            "BLEND" -> 0xFF3B82F6.toInt()
            "MODIFIER" -> 0xFFF59E0B.toInt()
            "OUTPUT" -> 0xFFEF4444.toInt()
            "SUBGRAPH" -> 0xFF8B5CF6.toInt()
            else -> 0xFFFFFFFF.toInt()
        }
    }

    /** 格式化Vec3 */
    private fun fmtVec(v: Vec3?) = v?.let { "(%.2f, %.2f, %.2f)".format(it.x, it.y, it.z) } ?: "null"

    /** 格式化 min/max 对 */
    private fun fmtMinMax(min: Float, max: Float): String {
        // The sentinels mean no finite sample has been seen since the last reset, so N/A is shown
        // instead of a huge number.
        val minStr = if (min == Float.MAX_VALUE) "N/A" else "%.3f".format(min)
        val maxStr = if (max == -Float.MAX_VALUE) "N/A" else "%.3f".format(max)
        return "§7[min:§c$minStr §7max:§a$maxStr§7]"
    }

    // ==================== IK 诊断面板 ====================

    /**
     * 渲染 IK 诊断面板（右侧）
     *
     * 显示 IkEnvironmentSnapshot 中的足部锚定数据。
     * @return 面板底部 Y 坐标
     */
    private fun renderIKPanel(
        graphics: GuiGraphics,
        snapshot: FrameDebugData,
        config: DebugOverlayConfig,
        rightX: Int,
        topY: Int
    ): Int {
        val font = mc.font
        val padding = config.panelPadding
        val lineHeight = config.lineHeight

        // Each early exit returns topY unchanged, so a following stacked panel starts where this
        // one would have started.
        val entity = DebugBridge.getTargetEntity() ?: return topY
        // Only entities that implement IAnimatable expose an animation controller with IK data.
        val animatable = entity as? IAnimatable<*> ?: return topY

        // 获取 IK 环境快照
        val envSnapshot = animatable.animController.getIkEnvironmentSnapshot() ?: return topY

        // 获取左右脚数据
        val leftFoot = envSnapshot.leftFoot
        // Either foot may be null; the rest of the method handles each side separately.
        val rightFoot = envSnapshot.rightFoot

        // 检查是否需要重置统计（10秒自动重置）
        val currentTime = System.currentTimeMillis()
        // Clears all four extremes once more than ten seconds have passed, so the shown range
        // covers only the recent window.
        if (currentTime - lastStatsResetTime > STATS_RESET_INTERVAL_MS) {
            leftOffsetYMin = Float.MAX_VALUE
            leftOffsetYMax = -Float.MAX_VALUE
            rightOffsetYMin = Float.MAX_VALUE
            rightOffsetYMax = -Float.MAX_VALUE
            lastStatsResetTime = currentTime
        }

        // 更新左脚数值历史
        if (leftFoot != null && leftFoot.offsetY.isFinite()) {
            // Only finite offsets are folded in, so a NaN or infinite value can never become a min
            // or max.
            leftOffsetYMin = minOf(leftOffsetYMin, leftFoot.offsetY)
            leftOffsetYMax = maxOf(leftOffsetYMax, leftFoot.offsetY)
        }

        // 更新右脚数值历史
        if (rightFoot != null && rightFoot.offsetY.isFinite()) {
            rightOffsetYMin = minOf(rightOffsetYMin, rightFoot.offsetY)
            rightOffsetYMax = maxOf(rightOffsetYMax, rightFoot.offsetY)
        }

        // 构建内容行
        val lines = mutableListOf<String>()

        // 标题
        lines.add("§e[IK Environment]")

        // 环境概览行
        lines.add("§7tick: ${envSnapshot.snapshotTick}  hip: ${String.format("%.3f", envSnapshot.hipHeightAdjustment)}")
        // Empty strings act as spacer rows; they still count toward the line count and therefore
        // the height.
        lines.add("")

        // 左脚数据
        if (leftFoot != null) {
            lines.add("§a[Left Foot] §eProg: §f${String.format("%.2f", leftFoot.stepProgress)} §7(${String.format("%.3f", leftFoot.nextStepTime)}s)")
            lines.add("  offsetY: §f${String.format("%.3f", leftFoot.offsetY)} ${fmtMinMax(leftOffsetYMin, leftOffsetYMax)}")
            lines.add("  grounded: ${if (leftFoot.isGrounded) "§atrue" else "§cfalse"}  §7heightDelta: §f${String.format("%.3f", leftFoot.heightDelta)}")
            lines.add("  target: §7${fmtVec(leftFoot.targetWorldPosition)}")
            lines.add("  hit: §7${fmtVec(leftFoot.worldHitPoint)}")
        } else {
            lines.add("§a[Left Foot] §8(no data)")
        }

        lines.add("")

        // 右脚数据
        if (rightFoot != null) {
            lines.add("§b[Right Foot] §eProg: §f${String.format("%.2f", rightFoot.stepProgress)} §7(${String.format("%.3f", rightFoot.nextStepTime)}s)")
            lines.add("  offsetY: §f${String.format("%.3f", rightFoot.offsetY)} ${fmtMinMax(rightOffsetYMin, rightOffsetYMax)}")
            lines.add("  grounded: ${if (rightFoot.isGrounded) "§atrue" else "§cfalse"}  §7heightDelta: §f${String.format("%.3f", rightFoot.heightDelta)}")
            lines.add("  target: §7${fmtVec(rightFoot.targetWorldPosition)}")
            lines.add("  hit: §7${fmtVec(rightFoot.worldHitPoint)}")
        } else {
            lines.add("§b[Right Foot] §8(no data)")
        }

        // 计算面板尺寸
        val maxWidth = lines.maxOfOrNull { font.width(it.replace(Regex("§[0-9a-fk-or]"), "")) } ?: 0
        // Measured on the stripped text, while the drawn text keeps its § codes, which the font
        // renders as colours.
        val panelWidth = maxWidth + padding * 2
        val panelHeight = lines.size * lineHeight + padding * 2
        // Derived as rightX minus the width, so the panel's right edge sits on rightX even though
        // the value is its left x.
        val panelRightX = rightX - panelWidth
        val panelTopY = topY

        // 绘制背景
        drawPanelBackground(graphics, panelRightX, panelTopY, panelWidth, panelHeight, config.panelBackgroundAlpha)

        // 绘制内容
        var y = panelTopY + padding
        // Every row is drawn with one base colour; the embedded § codes supply the per-segment
        // colours.
        lines.forEach { line ->
            graphics.drawString(font, line, panelRightX + padding, y, 0xCCCCCC)
            y += lineHeight
        }

        // 返回面板底部Y坐标
        return panelTopY + panelHeight
    }

    /**
     * 渲染 PredictIK 诊断面板。
     */
    private fun renderPredictIkPanel(
        graphics: GuiGraphics,
        config: DebugOverlayConfig,
        rightX: Int,
        topY: Int,
    ) {
        val graph = DebugBridge.getTargetGraphInstance() ?: return
        val entity = DebugBridge.getTargetEntity() ?: return
        val snapshot = buildPredictIkOverlayDiagnostics(graph, entity)
        // Both graph and entity are required, and a diagnostics object with no data produces no
        // panel.
        if (!snapshot.hasAnyData()) return

        val font = mc.font
        val padding = config.panelPadding
        val lineHeight = config.lineHeight
        val lines = mutableListOf<String>()
        lines += "§e[PredictIK]"
        // A null prealign side prints "?", and an inactive prealign prints "off" in dark grey.
        lines += "§7detect=${snapshot.detectDistance.fmt()} start=${snapshot.pathStartDistance.fmt()} " +
            "prealign=${if (snapshot.prealignActive) "§a${snapshot.prealignSide ?: "?"}" else "§8off"} " +
            "play=${snapshot.prealignPlayRate.fmt()} rm=${snapshot.prealignRootMotionScale.fmt()}"
        // The reason row, with the remaining distance, appears only when a reason is present.
        snapshot.prealignReason?.let {
            lines += "§7reason=$it remaining=${snapshot.prealignRemainingDistance.fmt()}"
        }
        // Stair path rows come before the foot rows and are added only when a stair path exists.
        snapshot.stairPath?.let(::stairPathLines)?.let { lines += it }
        lines += footLines(snapshot.left, "§a")
        // Each foot contributes one or two rows, depending on whether it has extra fields.
        lines += footLines(snapshot.right, "§b")

        val maxWidth = lines.maxOfOrNull { font.width(it.replace(Regex("§[0-9a-fk-or]"), "")) } ?: 0
        val panelWidth = maxWidth + padding * 2
        val panelHeight = lines.size * lineHeight + padding * 2
        // Right-aligned like the IK panel above it, so the two panels share the same right edge.
        val panelRightX = rightX - panelWidth

        drawPanelBackground(graphics, panelRightX, topY, panelWidth, panelHeight, config.panelBackgroundAlpha)

        var y = topY + padding
        lines.forEach { line ->
            graphics.drawString(font, line, panelRightX + padding, y, 0xCCCCCC)
            y += lineHeight
        }
    }

    /**
     * Shows a compact stair stage summary that is usable without the main overlay. It rebuilds the
     * diagnostics itself and stops if there is no graph, no entity or no stair path data;
     * otherwise it draws five fixed rows right-aligned to rightX.
     */
    private fun renderStairStagePanel(
        graphics: GuiGraphics,
        config: DebugOverlayConfig,
        rightX: Int,
        topY: Int,
    ) {
        val graph = DebugBridge.getTargetGraphInstance() ?: return
        val entity = DebugBridge.getTargetEntity() ?: return
        val path = buildPredictIkOverlayDiagnostics(graph, entity).stairPath ?: return
        // A path object can exist without content; hasData gates the panel so that an empty box is
        // never drawn.
        if (!path.hasData()) return

        val font = mc.font
        val padding = config.panelPadding
        val lineHeight = config.lineHeight
        val stage = path.stage ?: "none"
        val lines = listOf(
            "§e[Stair Stage]",
            "§fstage: §d$stage",
            "§fprogress: §d${path.stageProgress.fmt()}",
            "§7takeover=${path.takeoverActive} hold=${path.holdActive} recover=${path.recoveryPoseActive}",
            "§7body=${path.progress.fmt()} recover=${path.recoveryProgress.fmt()}",
        )
        val maxWidth = lines.maxOfOrNull { font.width(it.replace(Regex("§[0-9a-fk-or]"), "")) } ?: 0
        val panelWidth = maxWidth + padding * 2
        val panelHeight = lines.size * lineHeight + padding * 2
        val panelRightX = rightX - panelWidth

        drawPanelBackground(graphics, panelRightX, topY, panelWidth, panelHeight, config.panelBackgroundAlpha)

        var y = topY + padding
        lines.forEach { line ->
            graphics.drawString(font, line, panelRightX + padding, y, 0xCCCCCC)
            y += lineHeight
        }
    }

    /**
     * Formats one foot's PredictIK diagnostics as a main row prefixed with the coloured side tag,
     * plus an indented grey row only when any optional field is present.
     */
    private fun footLines(
        foot: PredictIkFootOverlayDiagnostics,
        colorTag: String,
    ): List<String> {
        // Three counts separated by slashes: active, cached and display points, for example
        // "2/5/5".
        val pathText = "${foot.activePoints.size}/${foot.cachedPoints.size}/${foot.displayPoints.size}"
        val main = buildList {
            add("gate=${foot.gateReason}")
            add("dist=${foot.targetDistance.fmt()}")
            add("rise=${foot.heightDelta.fmt()}")
            add("win=${foot.movementWindowActive}")
            add("path=$pathText")
            add("prog=${foot.stepProgress.fmt()}")
            add("lock=${foot.forcedLockActive}")
            foot.predictPathEnabled?.let { add("enabled=$it") }
            // Nullable fields are added only when set, so a missing value shortens the row instead
            // of printing null.
            foot.raisedProbe?.let { add("probe=$it") }
        }.joinToString(" ")
        val extra = buildList {
            foot.pathBlockedReason?.let { add("blocked=$it") }
            foot.supportId?.let { add("support=$it") }
            foot.pathVersion?.let { add("ver=$it") }
            foot.directHeightDelta?.let { add("directRise=${it.fmt()}") }
            // A world lock target is shown only while the forced lock is active; a stored target
            // on an inactive lock is omitted.
            foot.forcedLockWorldTarget?.let { target ->
                foot.forcedLockActive.takeIf { it }?.let { add("lockWorld=${fmtVec(target)}") }
            }
        }.joinToString(" ")
        // filterNotNull drops the second row when the extra part is blank, leaving a single row.
        return listOf(
            "$colorTag[${foot.side.uppercase()}] §f$main",
            extra.takeIf { it.isNotBlank() }?.let { "  §7$it" },
        ).filterNotNull()
    }

    /**
     * Formats stair path diagnostics as four fixed rows and one optional row: flags, stage
     * progress, optional version and reasons, and the ground points.
     */
    private fun stairPathLines(path: StairPathOverlayDiagnostics): List<String> {
        // Counts in the form prealign+active/cached/display, for example 2 prealign, 3 active, 5
        // cached and 5 display give "2+3/5/5".
        val summary = "${path.prealignPoints.size}+${path.activePoints.size}/${path.cachedPoints.size}/${path.displayPoints.size}"
        val main = buildList {
            add("active=${path.active}")
            add("takeover=${path.takeoverActive}")
            add("hold=${path.holdActive}")
            add("recover=${path.recoveryPoseActive}")
            add("foot=${path.visualFoot ?: "-"}")
            add("prealign=${path.prealignActive}")
            add("path=$summary")
        }.joinToString(" ")
        val progress = buildList {
            add("stage=${path.stage ?: "none"}")
            add("stageProg=${path.stageProgress.fmt()}")
            add("prog=${path.progress.fmt()}")
            add("recProg=${path.recoveryProgress.fmt()}")
        }.joinToString(" ")
        val extra = buildList {
            path.pathVersion?.let { add("ver=$it") }
            path.lastReason?.let { add("reason=$it") }
            path.lastBlockedReason?.let { add("blocked=$it") }
        }.joinToString(" ")
        // The optional third row is filtered out when empty, so the result always has four or five
        // rows.
        return listOf(
            "§d[STAIR PATH] §f$main",
            "  §f$progress",
            extra.takeIf { it.isNotBlank() }?.let { "  §7$it" },
            "  §7preStart=${fmtVec(path.prealignStartGround)} preEntry=${fmtVec(path.prealignEntryGround)}",
            "  §7preTarget=${fmtVec(path.prealignTargetGround)} stairStart=${fmtVec(path.startGround)} end=${fmtVec(path.endGround)}",
        ).filterNotNull()
    }

    /**
     * Null prints the literal "null", and other values use two decimals, for example 0.5 becomes
     * "0.50".
     */
    private fun Double?.fmt(): String = this?.let { "%.2f".format(it) } ?: "null"

    /**
     * The same as the Double version, for Float fields.
     */
    private fun Float?.fmt(): String = this?.let { "%.2f".format(it) } ?: "null"

    // ==================== 内部类 ====================

    private sealed interface LineContent

    /**
     * A text row of the state-machine panel, with its own base colour.
     */
    private data class PanelLine(
        val text: String,
        val color: Int
    ) : LineContent

    /**
     * A row measured as a fixed 100 px and drawn as a progress bar driven by the transition's
     * alpha.
     */
    private data class TransitionProgressLine(
        val transition: TransitionSnapshot
    ) : LineContent

    /**
     * 渲染相机状态面板（右下角）
     *
     * 显示 Gizmo 相机的当前角度、距离和操作提示
     */
    private fun renderCameraPanel(graphics: GuiGraphics, config: DebugOverlayConfig, rightX: Int, bottomY: Int) {
        // Shows the gizmo camera's yaw, pitch and distance, each to one decimal, plus a fixed hint
        // row, anchored so the box ends at the bottom-right margin.
        val font = mc.font
        val padding = config.panelPadding
        val lineHeight = config.lineHeight

        // 相机状态文本
        val cameraText = "Camera: Yaw " +
            "%.1f".format(DebugGizmoSystem.cameraYaw) +
            "° Pitch " +
            "%.1f".format(DebugGizmoSystem.cameraPitch) +
            "° Distance " +
            "%.1f".format(DebugGizmoSystem.cameraDistance)

        // 操作提示
        val hintText = "Left drag empty space: Rotate | Scroll: Zoom | Alt+Scroll: FOV"

        // 计算面板尺寸
        val cameraWidth = font.width(cameraText)
        // The box is sized to the longer of the two rows, and the hint text is usually the wider
        // one.
        val hintWidth = font.width(hintText)
        val maxWidth = maxOf(cameraWidth, hintWidth)

        val panelWidth = maxWidth + padding * 2
        val panelHeight = lineHeight * 2 + padding * 2
        val panelX = rightX - panelWidth
        // Bottom-anchored: the top is derived from the fixed two-row height.
        val panelY = bottomY - panelHeight

        // 绘制背景
        drawPanelBackground(graphics, panelX, panelY, panelWidth, panelHeight, config.panelBackgroundAlpha)

        // 绘制内容
        graphics.drawString(font, cameraText, panelX + padding, panelY + padding, 0xFFFFFF)
        // The hint sits one line below the camera values, in a dimmer grey.
        graphics.drawString(font, hintText, panelX + padding, panelY + padding + lineHeight, 0xAAAAAA)
    }
}
