/*
 * Times one pass of a player's parallel animation graph, from the start of update to the end of
 * evaluate, and logs one info line only when some measured window reaches 50 ms. onUpdateStart
 * clears the per-frame state and records the player context. The update, bridge, layer, node and
 * nested-graph callbacks then add their durations into maps keyed by node, implementation and
 * stage. onEvaluateEnd works out the total time and the gap between update and evaluate, checks
 * the threshold, and logs the largest entries and the dominant window, so the callbacks must
 * arrive in that order.
 */
package cn.tallenia.spark_core.animation.parallel_graph.player

import cn.tallenia.spark_core.SparkCore
import cn.tallenia.spark_core.animation.parallel_graph.data.PoseData
import cn.tallenia.spark_core.animation.parallel_graph.data.RootMotionData
import cn.tallenia.spark_core.animation.parallel_graph.debug.DebugHook
import cn.tallenia.spark_core.animation.parallel_graph.debug.PrePoseObservableDebugHook
import cn.tallenia.spark_core.animation.parallel_graph.execution.GraphContext
import cn.tallenia.spark_core.animation.parallel_graph.execution.UpdateContext
import cn.tallenia.spark_core.animation.parallel_graph.instance.NodeInstance
import cn.tallenia.spark_core.animation.parallel_graph.instance.ParallelGraphInstance
import net.minecraft.world.entity.player.Player

/**
 * 玩家动画图“卡帧捕捉器”诊断钩子。
 *
 * 它结合两类信息：
 * 1. ParallelGraph 的阶段/节点耗时；
 * 2. 玩家与 animation substep 上下文。
 *
 * 这样一来，当问题表面上表现为“玩家卡顿”时，就能直接回答：
 * - 卡的到底是整图推进还是子图评估；
 * - 卡在哪一层、哪个节点；
 * - 是 evaluate 慢，还是 update / update pass 慢；
 * - 当前处于第几个 animation substep。
 */
class PlayerAnimationGraphStallCatcher : DebugHook, PrePoseObservableDebugHook {

    /**
     * Wall-clock stamp taken in onUpdateStart. While it is zero, onEvaluateEnd builds the total
     * from the reported durations instead.
     */
    private var frameStartNanos = 0L
    /**
     * Together with evaluateStartNanos, this gives the idle gap between the end of update and the
     * start of evaluate.
     */
    private var updateEndNanos = 0L
    private var evaluateStartNanos = 0L
    private var updateDurationNanos = 0L
    private var updatePassDurationNanos = 0L
    private var activeNodeCount = 0
    private var totalNodeCount = 0

    private var graphId = "unknown"
    private var side = "UNKNOWN"
    private var entity = "unknown"
    /**
     * Long.MIN_VALUE and the other defaults stay until captureContext sees a player context.
     */
    private var gameTick = Long.MIN_VALUE
    private var frame = -1L
    private var phase = "unknown"

    private var currentPlayer: Player? = null
    /**
     * Durations are added with merge, so repeated callbacks for the same key sum up. Insertion
     * order decides ties in top, because sortedByDescending is stable.
     */
    private val bridgeStages = linkedMapOf<String, Long>()
    private val evaluateNodes = linkedMapOf<String, Long>()
    private val nodeStages = linkedMapOf<String, Long>()
    private val nestedGraphs = linkedMapOf<String, Long>()
    private val nestedNodes = linkedMapOf<String, Long>()
    private val layerDurations = linkedMapOf<String, Long>()
    /**
     * Filled at layer start so that onLayerEnd can put the layer's node count into its key.
     */
    private val layerNodeCounts = linkedMapOf<Int, Int>()
    /**
     * Maps node id to implId for the nodes active in the last update. resolveImplId checks this
     * first.
     */
    private val activeNodeImpls = linkedMapOf<String, String>()
    private var warmupFrame = false
    /**
     * Zero-based, and logged as index + 1: index 0 of 2 prints "1/2".
     */
    private var substepIndex = 0
    private var substepCount = 1

    /**
     * Starts a frame. Every accumulator is reset here, so no timings carry over into the next
     * frame.
     */
    override fun onUpdateStart(instance: ParallelGraphInstance, context: UpdateContext) {
        frameStartNanos = System.nanoTime()
        updateEndNanos = 0L
        evaluateStartNanos = 0L
        updateDurationNanos = 0L
        updatePassDurationNanos = 0L
        activeNodeCount = 0
        totalNodeCount = instance.definition.nodes.size
        bridgeStages.clear()
        evaluateNodes.clear()
        nodeStages.clear()
        nestedGraphs.clear()
        nestedNodes.clear()
        layerDurations.clear()
        layerNodeCounts.clear()
        activeNodeImpls.clear()
        // In warmup frames, shouldLog ignores the total and gap windows.
        warmupFrame = context.warmupPreload
        graphId = instance.definition.id.toString()
        // Passing physicsTick makes gameTick use it rather than the level's gameTime.
        captureContext(context.graphContext, context.physicsTick)
    }

    override fun onUpdateEnd(
        instance: ParallelGraphInstance,
        activeNodes: List<NodeInstance>,
        nodeWeights: Map<String, Float>,
        duration: Long
    ) {
        updateDurationNanos = duration
        updateEndNanos = System.nanoTime()
        activeNodeCount = activeNodes.size
        activeNodes.forEach { node ->
            activeNodeImpls[node.id] = node.definition.implId
        }
    }

    override fun onUpdatePassEnd(instance: ParallelGraphInstance, duration: Long) {
        updatePassDurationNanos = duration
    }

    override fun onBridgeStageEnd(instance: ParallelGraphInstance, stageName: String, duration: Long) {
        // Sums every call with the same stage name within the frame.
        bridgeStages.merge(stageName, duration, Long::plus)
    }

    override fun onEvaluateStart(instance: ParallelGraphInstance, context: GraphContext) {
        evaluateStartNanos = System.nanoTime()
        phase = context.executionPhase.name
        // With a null tick, captureContext falls back to the level's gameTime.
        captureContext(context, physicsTick = null)
    }

    override fun onLayerStart(instance: ParallelGraphInstance, layerIndex: Int, nodeIds: List<String>) {
        layerNodeCounts[layerIndex] = nodeIds.size
    }

    override fun onLayerEnd(instance: ParallelGraphInstance, layerIndex: Int, duration: Long) {
        val nodeCount = layerNodeCounts[layerIndex] ?: 0
        // The key carries the node count, e.g. layer 2 with 3 nodes becomes "layer2(nodes=3)". A
        // missing count shows as nodes=0.
        layerDurations.merge("layer$layerIndex(nodes=$nodeCount)", duration, Long::plus)
    }

    override fun onNodeEvaluateEnd(instance: ParallelGraphInstance, nodeId: String, duration: Long) {
        val implId = resolveImplId(instance, nodeId)
        evaluateNodes.merge("$nodeId/$implId", duration, Long::plus)
    }

    override fun onNodeEvaluateStageEnd(
        instance: ParallelGraphInstance,
        nodeId: String,
        stageName: String,
        duration: Long
    ) {
        val implId = resolveImplId(instance, nodeId)
        // The key has the form nodeId/implId.stageName, so the same stage name on different nodes
        // stays separate.
        nodeStages.merge("$nodeId/$implId.$stageName", duration, Long::plus)
    }

    override fun onNestedGraphEvaluateEnd(
        parentInstance: ParallelGraphInstance,
        nodeId: String,
        childInstance: ParallelGraphInstance,
        duration: Long
    ) {
        nestedGraphs.merge("$nodeId/${childInstance.definition.id}", duration, Long::plus)
    }

    override fun onNestedNodeEvaluateEnd(
        parentInstance: ParallelGraphInstance,
        parentNodeId: String,
        childInstance: ParallelGraphInstance,
        childNodeId: String,
        duration: Long
    ) {
        // The key runs parent node, child graph id, child node and child implId, so the same child
        // node under different parents is kept apart.
        nestedNodes.merge(
            "$parentNodeId/${childInstance.definition.id}/$childNodeId/${resolveImplId(childInstance, childNodeId)}",
            duration,
            Long::plus
        )
    }

    override fun onNestedNodeEvaluateStageEnd(
        parentInstance: ParallelGraphInstance,
        parentNodeId: String,
        childInstance: ParallelGraphInstance,
        childNodeId: String,
        stageName: String,
        duration: Long
    ) {
        // Nested stages share the nodeStages map with top-level stages. They are told apart by the
        // longer path in the key.
        nodeStages.merge(
            "$parentNodeId/${childInstance.definition.id}/$childNodeId/${resolveImplId(childInstance, childNodeId)}.$stageName",
            duration,
            Long::plus
        )
    }

    override fun onEvaluateEnd(
        instance: ParallelGraphInstance,
        finalPose: PoseData,
        rootMotion: RootMotionData?,
        duration: Long
    ) {
        // Without a captured player, nothing is measured or logged.
        val player = currentPlayer ?: return
        // Side, entity and gameTick are read again here, which replaces the physics tick recorded
        // at update start.
        side = if (player.level().isClientSide) "CLIENT" else "SERVER"
        entity = "${player.type.descriptionId}#${player.id}"
        gameTick = player.level().gameTime

        val frameEndNanos = System.nanoTime()
        // Example: update starting at 1,000,000,000 ns and evaluate ending at 1,070,000,000 ns
        // gives a total of 70 ms.
        val totalNanos = if (frameStartNanos > 0L) {
            frameEndNanos - frameStartNanos
        } else {
            updateDurationNanos + updatePassDurationNanos + duration
        }
        // Counted only when evaluate started after update ended. If either stamp is unset or the
        // order is reversed, the gap is zero.
        val gapNanos = if (updateEndNanos > 0L && evaluateStartNanos > updateEndNanos) {
            evaluateStartNanos - updateEndNanos
        } else {
            0L
        }

        if (!shouldLog(totalNanos, gapNanos, duration)) {
            return
        }

        // One line carries the timings, the single largest window, and the top ten entries of each
        // map.
        SparkCore.LOGGER.info(
            "[PlayerAnimStallCapture] side={} entity={} graph={} phase={} substep={}/{} total={}ms update={}ms gap={}ms updatePass={}ms evaluate={}ms dominant={} bridgeTop={} layerTop={} nodeTop={} nestedGraphTop={} nestedNodeTop={} nodeStageTop={} activeNodes={} totalNodes={} frame={} gameTick={} poseBones={} rootMotion={}",
            side,
            entity,
            graphId,
            phase,
            substepIndex + 1,
            substepCount,
            ms(totalNanos),
            ms(updateDurationNanos),
            ms(gapNanos),
            ms(updatePassDurationNanos),
            ms(duration),
            dominant(totalNanos, gapNanos, duration),
            top(bridgeStages),
            top(layerDurations),
            top(evaluateNodes),
            top(nestedGraphs),
            top(nestedNodes),
            top(nodeStages),
            activeNodeCount,
            totalNodeCount,
            frame,
            gameTick,
            finalPose.boneTransforms.size,
            rootMotion != null
        )
    }

    /**
     * 只在出现达到 50ms 的尖峰时输出。
     */
    private fun shouldLog(totalNanos: Long, gapNanos: Long, evaluateNanos: Long): Boolean {
        // Example: a warmup frame with 30 ms of update and 30 ms of evaluate has about 60 ms in
        // total, but no single window reaches 50 ms, so nothing is logged.
        val mainThreadSlowWindows = if (warmupFrame) {
            listOf(updateDurationNanos, updatePassDurationNanos, evaluateNanos)
        } else {
            listOf(totalNanos, updateDurationNanos, updatePassDurationNanos, gapNanos, evaluateNanos)
        }
        // Each value is tested on its own against the 50 ms threshold, and sums across windows are
        // never tested. Layer durations are not checked, but they still appear in the log.
        return mainThreadSlowWindows.any { it >= SLOW_NANOS } ||
            bridgeStages.values.any { it >= SLOW_NANOS } ||
            evaluateNodes.values.any { it >= SLOW_NANOS } ||
            nestedGraphs.values.any { it >= SLOW_NANOS } ||
            nestedNodes.values.any { it >= SLOW_NANOS } ||
            nodeStages.values.any { it >= SLOW_NANOS }
    }

    private fun captureContext(context: GraphContext?, physicsTick: Long?) {
        if (context == null) return
        // Returns early unless the animatable chain leads to a Player. The fields already set then
        // stay as they were.
        val player = context.animatable?.animatable as? Player ?: return
        currentPlayer = player
        side = if (player.level().isClientSide) "CLIENT" else "SERVER"
        entity = "${player.type.descriptionId}#${player.id}"
        gameTick = physicsTick ?: player.level().gameTime
        // Frame and substep values come from the animation controller's diagnostic counters.
        frame = context.animController.ikSamplingDebugFrameIndex
        graphId = context.graphDefinition.id.toString()
        substepIndex = context.animController.physicsSubstepIndexForDiagnostics
        substepCount = context.animController.physicsSubstepCountForDiagnostics
    }

    /**
     * Lookup order is the implId cached from the last update, then the graph definition's node
     * list, then "unknown".
     */
    private fun resolveImplId(instance: ParallelGraphInstance, nodeId: String): String {
        return activeNodeImpls[nodeId]
            ?: instance.definition.nodes.firstOrNull { it.id == nodeId }?.implId
            ?: "unknown"
    }

    /**
     * Sorts entries from largest to smallest and keeps at most TOP_LIMIT. Empty maps print "-".
     */
    private fun top(values: Map<String, Long>): String {
        if (values.isEmpty()) return "-"
        return values.entries
            .sortedByDescending { it.value }
            .take(TOP_LIMIT)
            .joinToString("|") { "${it.key}=${ms(it.value)}ms" }
    }

    /**
     * Compares the frame windows with the largest entry of each non-empty map. On equal values
     * maxByOrNull keeps the earlier candidate, so "total" wins ties.
     */
    private fun dominant(totalNanos: Long, gapNanos: Long, evaluateNanos: Long): String {
        val candidates = mutableListOf<Pair<String, Long>>(
            "total" to totalNanos,
            "update" to updateDurationNanos,
            "gap" to gapNanos,
            "updatePass" to updatePassDurationNanos,
            "evaluate" to evaluateNanos
        )
        bridgeStages.maxByOrNull { it.value }?.let { candidates += "bridge:${it.key}" to it.value }
        layerDurations.maxByOrNull { it.value }?.let { candidates += "layer:${it.key}" to it.value }
        evaluateNodes.maxByOrNull { it.value }?.let { candidates += "node:${it.key}" to it.value }
        nestedGraphs.maxByOrNull { it.value }?.let { candidates += "nestedGraph:${it.key}" to it.value }
        nestedNodes.maxByOrNull { it.value }?.let { candidates += "nestedNode:${it.key}" to it.value }
        nodeStages.maxByOrNull { it.value }?.let { candidates += "stage:${it.key}" to it.value }
        return candidates.maxByOrNull { it.second }?.let { "${it.first}=${ms(it.second)}ms" } ?: "-"
    }

    /**
     * Negative values are clamped to zero, and the division truncates: 49,999,999 ns prints as 49
     * ms.
     */
    private fun ms(value: Long): Long {
        return value.coerceAtLeast(0L) / 1_000_000L
    }

    private companion object {
        /**
         * 50 ms expressed in nanoseconds, matching System.nanoTime and the reported durations.
         */
        const val SLOW_NANOS = 50_000_000L
        /**
         * Limits each "Top" field in the log to ten entries.
         */
        const val TOP_LIMIT = 10
    }
}
