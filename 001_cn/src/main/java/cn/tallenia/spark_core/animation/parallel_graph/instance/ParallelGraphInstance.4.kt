package cn.tallenia.spark_core.animation.parallel_graph.instance

import cn.tallenia.spark_core.animation.parallel_graph.AnimationFlowTrace
import cn.tallenia.spark_core.animation.parallel_graph.data.NodeOutput
import cn.tallenia.spark_core.animation.parallel_graph.definition.ConnectionDefinition
import cn.tallenia.spark_core.animation.parallel_graph.definition.ParallelGraphDefinition
import cn.tallenia.spark_core.animation.parallel_graph.execution.GraphContext
import cn.tallenia.spark_core.animation.parallel_graph.execution.PlaybackRequestIdentity
import cn.tallenia.spark_core.animation.parallel_graph.execution.UpdateContext
import cn.tallenia.spark_core.animation.parallel_graph.player.PlayerAnimationStallDiagnostics
import org.slf4j.Logger
import org.slf4j.LoggerFactory

class ParallelGraphInstance(
    private val definition: ParallelGraphDefinition,
    implManager: GraphNodeImplManager
) {

    companion object {
        private val logger = LoggerFactory.getLogger(ParallelGraphInstance::class.java)
        private const val SLOW_GRAPH_CALL_MS = 50L
        private const val SLOW_GRAPH_CALL_NANOS = SLOW_GRAPH_CALL_MS * 1_000_000L

        private data class ConnectionKey(
            val parentId: String,
            val targetPort: String,
            val sourceId: String
        )
    }

    /** 按节点 ID 索引的实例 */
    private val nodes: MutableMap<String, NodeInstance> = mutableMapOf()

    /** 已在本帧访问/更新过的节点 */
    private val updateVisitedNodes: MutableSet<String> = mutableSetOf()

    /** 本帧每个节点被 update 了多少次；用于识别回环重复访问。*/
    private val updateCallCountsThisFrame: MutableMap<String, Int> = mutableMapOf()

    /** 本帧已执行 preUpdate 的命令型节点。*/
    private val preUpdateCommandNodesThisFrame: MutableSet<String> = mutableSetOf()

    /** 每个目标节点的输入来源索引，避免每次 update 都扫描完整连接列表。*/
    private val incomingConnectionsByTarget: Map<String, List<ConnectionDefinition>>

    /** 上一帧每条子图连接桥的目标权重，用于识别 child 从 0 重新激活的帧。*/
    private val lastChildWeights: MutableMap<ConnectionKey, Float> = mutableMapOf()

    init {
        // groupBy keeps the definition order within each target, so inputs are visited in the
        // order the connections were declared.
        incomingConnectionsByTarget = definition.connections
            .groupBy { it.targetNode }
            .mapValues { (_, connections) -> connections.toList() }
        definition.nodes.forEach { nodeDef ->
            val impl = implManager.getImpl(nodeDef.implId)
                ?: error("未找到图节点实现: ${nodeDef.implId}")
            // If two node definitions share an id, the later one replaces the earlier one.
            nodes[nodeDef.id] = NodeInstance(
                definition = nodeDef,
                impl = impl
            )
        }
    }

    private fun updateNode(
        node: NodeInstance,
        context: UpdateContext,
        parentId: String? = null,
        parentPort: String? = null,
        childWeight: Float? = null,
        resetFromParent: Boolean = false,
        restartFromParent: Boolean = false,
        warmupProcessedNodeIds: MutableSet<String>? = null,
        onWarmupNodeProcessed: (() -> Unit)? = null
    ) {
        // A non-null warmupProcessedNodeIds marks a warmup pass. Once the budget reaches zero, the
        // throw aborts the whole recursive walk, not just this node.
        if (warmupProcessedNodeIds != null && context.remainingWarmupBudgetNanos() <= 0L) {
            throw WarmupBudgetExceeded
        }
        // Counts every entry this frame. From the second visit on, the node only accumulates its
        // contribution and does not run onUpdate again.
        val updateCallIndex = (updateCallCountsThisFrame[node.id] ?: 0) + 1
        updateCallCountsThisFrame[node.id] = updateCallIndex
        val repeatedUpdate = updateCallIndex > 1
        val alreadyWarmupProcessed = warmupProcessedNodeIds?.contains(node.id) == true

        // A node finished in an earlier warmup pass skips onUpdate but is still marked visited.
        // Its inputs are still walked below.
        if (alreadyWarmupProcessed) {
            updateVisitedNodes.add(node.id)
        } else if (repeatedUpdate) {
            node.accumulateUpdateContribution(context)
        } else {
            updateVisitedNodes.add(node.id)
            val nodeUpdateStartNanos = System.nanoTime()
            // The timing is in finally so a slow call is still recorded when onUpdate throws. The
            // threshold is 50 ms, which is 50,000,000 ns.
            try {
            node.onUpdate(context)
            } finally {
                val nodeUpdateDurationNanos = System.nanoTime() - nodeUpdateStartNanos
                if (nodeUpdateDurationNanos >= SLOW_GRAPH_CALL_NANOS) {
                    PlayerAnimationStallDiagnostics.recordDurationGraphContext(
                        context.graphContext,
                        definition.id,
                        "graph.node.onUpdate",
                        nodeUpdateDurationNanos,
                        nodeUpdateTraceDetail(node, context)
                    )
                }
            }
            // A node is marked as warmup-processed only after onUpdate returns normally. A node
            // that threw is run again on the next warmup pass.
            warmupProcessedNodeIds?.add(node.id)
            onWarmupNodeProcessed?.invoke()
        }
        traceGraphNodeControlEntry(
            node = node,
            context = context,
            parentId = parentId,
            parentPort = parentPort,
            childWeight = childWeight,
            repeatedUpdate = repeatedUpdate,
            updateCallIndex = updateCallIndex,
            resetFromParent = resetFromParent,
            restartFromParent = restartFromParent
        )
        // An inactive node still leaves a trace entry. It runs no preUpdate command, visits no
        // inputs and marks no dependencies.
        if (!node.isActive) return

        // 命令型节点在更新子节点前先执行 preUpdate 命令，每帧只执行一次。
        if (node is PreUpdateCommandNode &&
            preUpdateCommandNodesThisFrame.add(node.id)
        ) {
            context.graphContext?.let { graphContext ->
                node.onPreUpdateCommand(graphContext, context)
            }
        }

        incomingConnectionsByTarget[node.id].orEmpty().forEach { conn ->
            if (warmupProcessedNodeIds != null && context.remainingWarmupBudgetNanos() <= 0L) {
                throw WarmupBudgetExceeded
            }
            // A connection whose source id has no node instance is skipped without error.
            val sourceNode = nodes[conn.sourceNode] ?: return@forEach
            // 先计算端口权重，再递归上游图
            val childWeight = node.computeChildWeight(conn.targetPort, context)
            // Each parent, port and source triple keeps its own weight history, so one source
            // wired into two ports is tracked separately.
            val connectionKey = ConnectionKey(node.id, conn.targetPort, conn.sourceNode)
            // The weight is stored before the skip check below. A skipped zero-weight frame
            // therefore records 0, and the next positive weight counts as a fresh activation. With
            // no history the previous weight is 0, so the first positive weight also counts as
            // activation.
            val previousChildWeight = lastChildWeights[connectionKey] ?: 0f
            lastChildWeights[connectionKey] = childWeight
            val requestedForceChildUpdate = node.shouldForceUpdateChild(conn.targetPort, context)
            val childRestartRequested = node.shouldRestartChildThisFrame(conn.targetPort, context)
            val childReleaseRequested = node.shouldReleaseChildThisFrame(conn.targetPort, context)
            val propagateRestartFromParent =
                restartFromParent &&
                    node.shouldPropagateRestartFromParentToChild(
                        targetPort = conn.targetPort,
                        childWeight = childWeight,
                        forceChildUpdate = requestedForceChildUpdate,
                        context = context
                    )
            val propagateReleaseFromParent =
                context.playbackRelease &&
                    node.shouldPropagateReleaseFromParentToChild(
                        targetPort = conn.targetPort,
                        childWeight = childWeight,
                        forceChildUpdate = requestedForceChildUpdate,
                        context = context
                    )
            val releaseThisFrame = childReleaseRequested || propagateReleaseFromParent
            // warmup 预加载时，权重为 0 的输入不会被强制更新，
            // 除非需要向子图传播 restart 或 release。
            val forceChildUpdate =
                requestedForceChildUpdate &&
                    (
                        !context.warmupPreload ||
                            childWeight > 0f ||
                            propagateRestartFromParent ||
                            releaseThisFrame
                    )

            if (childWeight <= 0f && !forceChildUpdate && !propagateRestartFromParent && !releaseThisFrame) {
                traceGraphChildControlSkip(
                    node = node,
                    child = sourceNode,
                    connection = conn,
                    context = context,
                    parentId = parentId,
                    parentPort = parentPort,
                    incomingChildWeight = childWeight,
                    resetFromParent = resetFromParent,
                    restartFromParent = restartFromParent
                )
                return@forEach
            }

            // Weights at or below 1e-4 count as off. For example, a previous weight of 0.00005
            // followed by 0.3 triggers the activation reset if the parent allows it.
            val activationResetEpsilon = 1.0E-4f
            val resetOnActivation =
                previousChildWeight <= activationResetEpsilon &&
                    childWeight > activationResetEpsilon &&
                    node.shouldResetChildOnActivation(conn.targetPort, context)
            // A release on this connection overrides any restart request in the same frame.
            val restartThisFrame =
                (childWeight > activationResetEpsilon || forceChildUpdate || propagateRestartFromParent) &&
                    !releaseThisFrame &&
                    (childRestartRequested || propagateRestartFromParent)
            traceGraphChildControl(
                node = node,
                child = sourceNode,
                connection = conn,
                context = context,
                parentId = parentId,
                parentPort = parentPort,
                previousChildWeight = previousChildWeight,
                childWeight = childWeight,
                forceChildUpdate = forceChildUpdate,
                resetFromParent = resetFromParent,
                restartFromParent = restartFromParent,
                resetOnActivation = resetOnActivation,
                restartThisFrame = restartThisFrame,
                releaseThisFrame = releaseThisFrame
            )

            if (resetOnActivation || restartThisFrame) {
                if (AnimationFlowTrace.enabled() && logger.isDebugEnabled) {
                    logger.debug(
                        "[AnimFlow:GraphChildReset] graph={} parent={} parentImpl={} port={} child={} childImpl={} tick={} childWeight={} forceUpdate={} resetOnActivation={} restartThisFrame={} incomingReset={} incomingRestart={}",
                        definition.id,
                        node.id,
                        node.definition.implId,
                        conn.targetPort,
                        sourceNode.id,
                        sourceNode.definition.implId,
                        context.physicsTick,
                        childWeight,
                        forceChildUpdate,
                        resetOnActivation,
                        restartThisFrame,
                        resetFromParent,
                        restartFromParent
                    )
                }
                // A failed reset is logged, and the child is still updated this frame.
                try {
                    sourceNode.resetForGraphLifecycle()
                } catch (e: Exception) {
                    logger.error("Failed to reset child node ${sourceNode.id} on activation from parent ${node.id}", e)
                }
            }

            if (releaseThisFrame && AnimationFlowTrace.enabled() && logger.isDebugEnabled) {
                logger.debug(
                    "[AnimFlow:GraphChildRelease] graph={} parent={} parentImpl={} port={} child={} childImpl={} tick={} childWeight={} forceUpdate={} incomingRelease={}",
                    definition.id,
                    node.id,
                    node.definition.implId,
                    conn.targetPort,
                    sourceNode.id,
                    sourceNode.definition.implId,
                    context.physicsTick,
                    childWeight,
                    forceChildUpdate,
                    context.playbackRelease
                )
            }

            // The playback request identity is passed down only on a restart frame. Otherwise it
            // is cleared so the child does not inherit the parent's identity.
            val childControlContext = context.copy(
                restartThisFrame = restartThisFrame,
                playbackRequestIdentity = if (restartThisFrame) {
                    node.playbackRequestIdentityForChild(conn.targetPort, context)
                } else {
                    null
                }
            )
            // A child forced through at zero or negative weight receives weight 0 with
            // forceUpdate. For example, a weight of -0.2 becomes 0.
            val childBaseContext = if (childWeight <= 0f && (forceChildUpdate || propagateRestartFromParent || releaseThisFrame)) {
                childControlContext.withWeight(0f).withForceUpdate()
            } else {
                childControlContext.withWeight(childWeight)
            }
            val childContext = if (releaseThisFrame) childBaseContext.withPlaybackRelease() else childBaseContext
            val childUpdateStartNanos = System.nanoTime()
            try {
                val updateNodeStartNanos = System.nanoTime()
                updateNode(
                    node = sourceNode,
                    context = childContext,
                    parentId = node.id,
                    parentPort = conn.targetPort,
                    childWeight = childWeight,
                    resetFromParent = resetOnActivation,
                    restartFromParent = restartThisFrame,
                    warmupProcessedNodeIds = warmupProcessedNodeIds,
                    onWarmupNodeProcessed = onWarmupNodeProcessed
                )
                val updateNodeDurationNanos = System.nanoTime() - updateNodeStartNanos
                if (updateNodeDurationNanos >= SLOW_GRAPH_CALL_NANOS) {
                    PlayerAnimationStallDiagnostics.recordDurationGraphContext(
                        childContext.graphContext,
                        definition.id,
                        "graph.node.childUpdate.updateNode",
                        updateNodeDurationNanos,
                        childUpdateTraceDetail(node, sourceNode, conn.targetPort, childWeight, previousChildWeight, childContext)
                    )
                }
                val precomputeStartNanos = System.nanoTime()
                // Runs after the child update so the precomputed output reflects this frame.
                // Nothing is written to the port when it returns null.
                precomputeImmediateInputIfNeeded(node, sourceNode, conn, childContext)?.let { output ->
                    node.setInput(conn.targetPort, output)
                }
                val precomputeDurationNanos = System.nanoTime() - precomputeStartNanos
                if (precomputeDurationNanos >= SLOW_GRAPH_CALL_NANOS) {
                    PlayerAnimationStallDiagnostics.recordDurationGraphContext(
                        childContext.graphContext,
                        definition.id,
                        "graph.node.childUpdate.precomputeInput",
                        precomputeDurationNanos,
                        childUpdateTraceDetail(node, sourceNode, conn.targetPort, childWeight, previousChildWeight, childContext)
                    )
                }
            } finally {
                // This span covers the recursive update and the precompute together. It is
                // recorded even when either one throws.
                val childUpdateDurationNanos = System.nanoTime() - childUpdateStartNanos
                if (childUpdateDurationNanos >= SLOW_GRAPH_CALL_NANOS) {
                    PlayerAnimationStallDiagnostics.recordDurationGraphContext(
                        childContext.graphContext,
                        definition.id,
                        "graph.node.childUpdate",
                        childUpdateDurationNanos,
                        childUpdateTraceDetail(node, sourceNode, conn.targetPort, childWeight, previousChildWeight, childContext)
                    )
                }
            }
        }
        // Dependencies are marked only on the first visit this frame, so repeated visits add no
        // duplicate marking.
        if (!repeatedUpdate && hasUpdatePassSideEffect(node)) {
            markUpdatePassDependencies(node.id)
        }
    }

    /**
     * Built with suppression and stack-trace capture turned off, so the single shared instance is
     * cheap to throw many times. It only unwinds the warmup recursion and carries no call-site
     * information.
     */
    private object WarmupBudgetExceeded : RuntimeException(null, null, false, false)

}
