package cn.tallenia.spark_core.animation.parallel_graph.instance

import cn.tallenia.spark_core.animation.parallel_graph.data.NodeOutput
import cn.tallenia.spark_core.animation.parallel_graph.debug.DebugHook
import cn.tallenia.spark_core.animation.parallel_graph.definition.ConnectionDefinition
import cn.tallenia.spark_core.animation.parallel_graph.definition.ParallelGraphDefinition
import cn.tallenia.spark_core.animation.parallel_graph.execution.GraphNodeMemoryStore
import cn.tallenia.spark_core.animation.parallel_graph.execution.UpdateContext
import cn.tallenia.spark_core.animation.parallel_graph.player.PlayerAnimationStallDiagnostics
import org.slf4j.LoggerFactory

/**
 * Runtime state for one graph definition. The buffers below are reused across frames and cleared
 * at the start of each update. Warmup state persists between calls until a warmup completes.
 */
class ParallelGraphInstance(
    private val definition: ParallelGraphDefinition,
    private val nodes: Map<String, NodeInstance>,
    incomingConnectionsByTarget: Map<String, List<ConnectionDefinition>>,
    outgoingConnectionsBySource: Map<String, List<ConnectionDefinition>>,
    debugHook: DebugHook? = null
) {

    companion object {
        private val logger = LoggerFactory.getLogger(ParallelGraphInstance::class.java)
    }

    // 内部缓冲池
    private val activeNodes = mutableListOf<NodeInstance>()
    private val evaluateNodes = mutableListOf<NodeInstance>()
    private val updateVisitedNodes = mutableSetOf<String>()
    private val updateCallCountsThisFrame = mutableMapOf<String, Int>()
    private val memoryStore = GraphNodeMemoryStore()
    private val updatePassNodes = mutableSetOf<String>()
    private val preUpdateCommandNodesThisFrame = mutableSetOf<String>()
    private val precomputedUpdateOutputsThisFrame = mutableSetOf<String>()
    private val incomingConnectionsByTarget: Map<String, List<ConnectionDefinition>> = incomingConnectionsByTarget
    private val outgoingConnectionsBySource: Map<String, List<ConnectionDefinition>> = outgoingConnectionsBySource
    private var lastUpdateTime: Long = 0L
    private var lifecycleUpdateFrame: Long = 0L

    // 调试
    /** 允许运行时安装或替换 */
    var debugHook: DebugHook? = debugHook

    /** 单次执行 update 图。 */
    fun executeUpdatePass(updateContext: UpdateContext): NodeOutput? = withLifecycleLock {
        executeUpdatePassLocked(updateContext)
    }

    /** 无堆栈的中断信号：预热工作量耗尽时终止当前遍历。 */
    private object WarmupBudgetExceeded : RuntimeException(null, null, false, false)

    private fun updateLocked(
        updateContext: UpdateContext,
        advanceLifecycle: Boolean = true,
        warmupProcessedNodeIds: MutableSet<String>? = null
    ): GraphUpdateWarmupSliceResult {
        val updateStartTime = System.nanoTime()
        var processedWarmupNodes = 0
        var warmupComplete = true
        memoryStore.beginFrame(updateContext.physicsTick, updateContext.updateMode)
        val currentLifecycleFrame = lifecycleUpdateFrame
        /**
         * firstUpdate stays true until a completed update with advanceLifecycle increments
         * lifecycleUpdateFrame past 0.
         */
        val runtimeUpdateContext = updateContext.copy(
            firstUpdate = currentLifecycleFrame == 0L,
            firstUpdateFrame = currentLifecycleFrame,
            graphMemory = memoryStore
        )
        try {
            // Debug hook failures are logged and swallowed so they cannot abort the update. The
            // hook receives the caller's context, not runtimeUpdateContext.
            debugHook?.onUpdateStart(this, updateContext)
        } catch (e: Exception) {
            logger.error("DebugHook.onUpdateStart failed", e)
        }

        // 清空上一帧输出节点
        activeNodes.clear()
        evaluateNodes.clear()
        updateVisitedNodes.clear()
        updateCallCountsThisFrame.clear()
        updatePassNodes.clear()
        preUpdateCommandNodesThisFrame.clear()
        precomputedUpdateOutputsThisFrame.clear()

        // 清理节点缓存
        for (node in nodes.values) {
            // Captured before the reset so that the post-inactive step can detect nodes that were
            // active last frame and are not active now.
            node.wasActiveLastFrame = node.isActive
            // Nodes already processed in an earlier warmup slice keep their state and cache, so a
            // resumed warmup does not redo or discard their work.
            if (warmupProcessedNodeIds?.contains(node.id) == true) continue
            node.resetForUpdate()
            node.clearCache()
        }

        // 从输出节点开始遍历
        val outputNodeId = definition.outputPort.nodeId
        /**
         * The definition's output port must name a node present in nodes. Otherwise every update
         * throws.
         */
        val outputNode = nodes[outputNodeId]
            ?: throw IllegalStateException("Output node not found: $outputNodeId")

        val rootTraversalStartNanos = System.nanoTime()
        try {
            updateNode(
                node = outputNode,
                context = runtimeUpdateContext,
                warmedNodeIds = warmupProcessedNodeIds,
                onWarmupStep = { processedWarmupNodes++ }
            )
        } catch (_: WarmupBudgetExceeded) {
            // The budget signal ends the whole traversal. With warmupComplete false, standalone
            // updates, node collection, post-inactive hooks, commitFrame and the lifecycle
            // increment are all skipped for this slice.
            warmupComplete = false
        }
        val rootTraversalDurationNanos = System.nanoTime() - rootTraversalStartNanos
        /**
         * 50_000_000 ns is 50 ms. Only stages at least this slow are reported to the stall
         * diagnostics.
         */
        if (rootTraversalDurationNanos >= 50_000_000L) {
            PlayerAnimationStallDiagnostics.recordDurationGraphContext(
                context = updateContext.graphContext,
                graph = definition.id,
                stage = "graph.update.rootTraversal",
                durationNanos = rootTraversalDurationNanos,
                detail = "output=$outputNodeId mode=${updateContext.updateMode} tick=${updateContext.physicsTick} " +
                        "warmupComplete=$warmupComplete warmupProcessed=$processedWarmupNodes"
            )
        }

        // 单独更新未被连接且有可执行命令能力的节点（它们的update不会被输出流带动）
        val standaloneTraversalStartNanos = System.nanoTime()
        var standaloneUpdateCount = 0
        if (warmupComplete) {
            try {
                // Picks nodes the output traversal never reached that can do more than pure
                // evaluation and feed nothing downstream. No other path would run their update.
                // The list is built in full before any of them updates.
                nodes.values.filter { node ->
                    node.id !in updateVisitedNodes &&
                        node.capabilities.any { it != NodeCapability.PURE_EVALUATE } &&
                        (outgoingConnectionsBySource[node.id] ?: emptyList()).isEmpty()
                }.forEach { node ->
                    if (!warmupComplete) return@forEach
                    standaloneUpdateCount++
                    val standaloneContext = runtimeUpdateContext.withWeight(1.0f)
                    try {
                        updateNode(
                            node = node,
                            context = standaloneContext,
                            source = "standalone",
                            reason = "update",
                            weight = 1.0f,
                            warmedNodeIds = warmupProcessedNodeIds,
                            onWarmupStep = {
                                processedWarmupNodes++
                            }
                        )
                    } catch (_: WarmupBudgetExceeded) {
                        // A budget stop inside one standalone node skips the remaining nodes
                        // through the check above. Any other failure is only logged, and the other
                        // standalone nodes still run.
                        warmupComplete = false
                    } catch (e: Exception) {
                        logger.error("Standalone update failed for node ${node.id}", e)
                    }
                }
            } catch (_: WarmupBudgetExceeded) {
                warmupComplete = false
            }
        }
        /**
         * An incomplete slice returns here without clearing warmupProcessedNodeIds and without
         * advancing lifecycleUpdateFrame. The next call therefore resumes the same warmup and
         * still sees the same firstUpdate value.
         */
        if (!warmupComplete) {
            lastUpdateTime = System.nanoTime() - updateStartTime
            val warmupSliceDurationNanos = lastUpdateTime
            if (warmupSliceDurationNanos >= 50_000_000L) {
                PlayerAnimationStallDiagnostics.recordDurationGraphContext(
                    context = updateContext.graphContext,
                    graph = definition.id,
                    stage = "graph.update.warmupSlice",
                    durationNanos = warmupSliceDurationNanos,
                    detail = "complete=false processed=$processedWarmupNodes warmed=${warmupProcessedNodeIds?.size ?: 0} " +
                            "mode=${updateContext.updateMode} tick=${updateContext.physicsTick}"
                )
            }
            return GraphUpdateWarmupSliceResult(
                fullyWarmed = false,
                processedNodes = processedWarmupNodes
            )
        }
        /**
         * Once the warmup is complete, the set is emptied so the next update resets every node
         * again.
         */
        warmupProcessedNodeIds?.clear()
        val standaloneTraversalDurationNanos = System.nanoTime() - standaloneTraversalStartNanos
        if (standaloneTraversalDurationNanos >= 50_000_000L) {
            PlayerAnimationStallDiagnostics.recordDurationGraphContext(
                context = updateContext.graphContext,
                graph = definition.id,
                stage = "graph.update.standaloneTraversal",
                durationNanos = standaloneTraversalDurationNanos,
                detail = "standaloneNodes=$standaloneUpdateCount mode=${updateContext.updateMode} tick=${updateContext.physicsTick}"
            )
        }

        // 收集本帧活跃节点
        val collectNodesStartNanos = System.nanoTime()
        nodes.values.forEach { node ->
            if (node.isActive) {
                activeNodes.add(node)
            }
            // Weights at or below 0.0001 count as zero, so such nodes are left out of
            // evaluateNodes.
            if (node.weight > 0.0001f) {
                evaluateNodes.add(node)
            }
        }
        val collectNodesDurationNanos = System.nanoTime() - collectNodesStartNanos
        if (collectNodesDurationNanos >= 50_000_000L) {
            PlayerAnimationStallDiagnostics.recordDurationGraphContext(
                context = updateContext.graphContext,
                graph = definition.id,
                stage = "graph.update.collectNodes",
                durationNanos = collectNodesDurationNanos,
                detail = "activeNodes=${activeNodes.size} evaluateNodes=${evaluateNodes.size} " +
                        "mode=${updateContext.updateMode} tick=${updateContext.physicsTick}"
            )
        }

        val postInactiveStartNanos = System.nanoTime()
        nodes.values
            .filter { it.wasActiveLastFrame && !it.isActive }
            .forEach { node ->
                try {
                    node.onPostUpdateInactive(runtimeUpdateContext)
                } catch (e: Exception) {
                    logger.error("Post-update inactive hook failed for node ${node.id}", e)
                }
            }
        val postInactiveDurationNanos = System.nanoTime() - postInactiveStartNanos
        if (postInactiveDurationNanos >= 50_000_000L) {
            PlayerAnimationStallDiagnostics.recordDurationGraphContext(
                context = updateContext.graphContext,
                graph = definition.id,
                stage = "graph.update.postInactive",
                durationNanos = postInactiveDurationNanos,
                detail = "mode=${updateContext.updateMode} tick=${updateContext.physicsTick}"
            )
        }

        val commitFrameStartNanos = System.nanoTime()
        /**
         * Runs after the post-inactive hooks, so anything those hooks write to graph memory goes
         * into this frame's commit.
         */
        memoryStore.commitFrame()
        val commitFrameDurationNanos = System.nanoTime() - commitFrameStartNanos
        if (commitFrameDurationNanos >= 50_000_000L) {
            PlayerAnimationStallDiagnostics.recordDurationGraphContext(
                context = updateContext.graphContext,
                graph = definition.id,
                stage = "graph.update.commitFrame",
                durationNanos = commitFrameDurationNanos,
                detail = "mode=${updateContext.updateMode} tick=${updateContext.physicsTick}"
            )
        }

        lastUpdateTime = System.nanoTime() - updateStartTime
        if (lastUpdateTime >= 50_000_000L) {
            PlayerAnimationStallDiagnostics.recordDurationGraphContext(
                context = updateContext.graphContext,
                graph = definition.id,
                stage = "graph.update",
                durationNanos = lastUpdateTime,
                detail = "activeNodes=${activeNodes.size} evaluateNodes=${evaluateNodes.size} " +
                        "updatePassNodes=${updatePassNodes.size} mode=${updateContext.updateMode} tick=${updateContext.physicsTick}"
            )
        }
        try {
            // Copies are passed because activeNodes is a reused buffer that the next update
            // clears.
            debugHook?.onUpdateEnd(
                this,
                activeNodes.toList(),
                nodes.values.associate { it.id to it.weight },
                lastUpdateTime
            )
        } catch (e: Exception) {
            logger.error("DebugHook.onUpdateEnd failed", e)
        }
        if (advanceLifecycle) {
            // Passing advanceLifecycle = false runs a full update without using up the
            // first-update frame.
            lifecycleUpdateFrame++
        }
        return GraphUpdateWarmupSliceResult(
            fullyWarmed = true,
            processedNodes = processedWarmupNodes
        )
    }

    /**
     * 获取直接输入源节点实例。
     */
    internal fun directInputSourceNode(targetNodeId: String, targetPort: String): NodeInstance? {
        // If several connections target the same port, the first one wins. Returns null when there
        // is no such connection or when its source node is not in nodes.
        return incomingConnectionsByTarget[targetNodeId].orEmpty()
            .firstOrNull { it.targetPort == targetPort }
            ?.let { nodes[it.sourceNode] }
    }

}
