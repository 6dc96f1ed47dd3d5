package cn.tallenia.spark_core.animation.parallel_graph.instance

import cn.tallenia.spark_core.animation.parallel_graph.data.NodeOutput
import cn.tallenia.spark_core.animation.parallel_graph.definition.ParallelGraphDefinition
import cn.tallenia.spark_core.animation.parallel_graph.execution.GraphNodeMemoryStore
import cn.tallenia.spark_core.animation.parallel_graph.execution.UpdateContext
import cn.tallenia.spark_core.animation.parallel_graph.player.PlayerAnimationStallDiagnostics
import cn.tallenia.spark_core.animation.parallel_graph.player.PlayerAnimationTopNodeDurations
import cn.tallenia.spark_core.animation.parallel_graph.player.shouldCollectPlayerAnimationNodeDurations
import cn.tallenia.spark_core.animation.parallel_graph.scheduler.GraphScheduler

/**
 * Runtime instance of one graph definition. Update passes run only over active nodes that are
 * listed in updatePassNodes and have a weight above 0.0001.
 */
class ParallelGraphInstance(
    private val definition: ParallelGraphDefinition,
    private val nodes: Map<String, NodeInstance>,
    private val scheduler: GraphScheduler,
    private val activeNodes: List<NodeInstance>,
    private val memoryStore: GraphNodeMemoryStore,
    private val updatePassNodes: Set<String>,
    private val precomputedUpdateOutputsThisFrame: Set<String>,
) {

    /**
     * 在时间预算内分片执行 updatePass，返回下一次继续执行的层与节点位置。
     */
    fun executeUpdatePassWarmupSlice(
        updateContext: UpdateContext,
        startLayerIndex: Int,
        startNodeIndex: Int,
        budgetNanos: Long,
    ): GraphUpdatePassWarmupSliceResult {
        return withLifecycleLock {
            val startTime = System.nanoTime()
            val context = updateContext.graphContext
            if (context == null) {
                throw IllegalStateException("UpdateContext.graphContext is required for executeUpdatePassWarmupSlice")
            }
            // 未给出有效截止时间时，按本次预算推算
            val warmupDeadlineNanos = updateContext.warmupDeadlineNanos.takeIf { it > 0L }
                ?: (startTime + budgetNanos.coerceAtLeast(0L))
            // Nodes evaluated in this slice see this instance's memory store and the resolved
            // deadline rather than the caller's values.
            val runtimeUpdateContext = updateContext.copy(
                warmupPreload = updateContext.warmupPreload,
                warmupDeadlineNanos = warmupDeadlineNanos,
                memoryStore = memoryStore
            )
            val executableUpdatePassNodes = activeNodes.filter {
                it.id in updatePassNodes && it.weight > 0.0001f
            }
            // With nothing to run, the frame is still committed and the end notified, so the
            // warmup reports completion at once.
            if (executableUpdatePassNodes.isEmpty()) {
                memoryStore.commitFrame()
                notifyUpdatePassEnd(System.nanoTime() - startTime)
                return@withLifecycleLock GraphUpdatePassWarmupSliceResult(true, 0, 0, 0)
            }
            // Layers are rebuilt on every slice, and the returned cursor indexes into them. A
            // resumed slice lands on the same node only if the filtered node set is unchanged
            // between calls.
            val layers = scheduler.buildLayers(executableUpdatePassNodes)
            var processedNodes = 0
            // A start layer past the last layer skips the loop, so the frame is committed and the
            // result reports completion.
            var layerIndex = startLayerIndex.coerceAtLeast(0)
            while (layerIndex < layers.size) {
                val layer = layers[layerIndex]
                wireInputsForLayer(layer)
                // The saved node index applies only to the layer being resumed. Every later layer
                // starts at its first node.
                var nodeIndex = if (layerIndex == startLayerIndex) startNodeIndex.coerceAtLeast(0) else 0
                while (nodeIndex < layer.size) {
                    val node = layer[nodeIndex]
                    // A node is reused only if it is in the precomputed set and already holds an
                    // output. The !! below throws if the refresh still yields null.
                    val reusedOutput = node.id in precomputedUpdateOutputsThisFrame && node.cachedOutput != null
                    val nodeStartNanos = System.nanoTime()
                    val output =
                        try {
                            if (reusedOutput) {
                                node.refreshCachedEvaluation()!!
                            } else {
                                node.evaluateForGraph(context, runtimeUpdateContext)
                            }
                        } finally {
                            // This runs even when evaluation throws. The exception then
                            // propagates, so cachedOutput is not replaced and the frame is not
                            // committed.
                            val nodeDurationNanos = System.nanoTime() - nodeStartNanos
                            // The threshold is 50 ms (50_000_000 ns). The same value gates every
                            // stall record in this file.
                            if (nodeDurationNanos >= 50_000_000L) {
                                PlayerAnimationStallDiagnostics.recordDurationGraphContext(
                                    context,
                                    definition.id,
                                    "graph.executeUpdatePass.warmupNode",
                                    nodeDurationNanos,
                                    "node=${node.id} impl=${node.definition.implId} layer=$layerIndex index=$nodeIndex reused=$reusedOutput active=${node.isActive} weight=${formatTraceFloat(node.weight)} mode=${updateContext.updateMode} tick=${updateContext.physicsTick}"
                                )
                            }
                        }
                    // This is stored before the next layer's wireInputsForLayer runs.
                    node.cachedOutput = output
                    processedNodes++
                    nodeIndex++
                    if (System.nanoTime() - startTime >= budgetNanos && nodeIndex < layer.size) {
                        return@withLifecycleLock GraphUpdatePassWarmupSliceResult(false, layerIndex, nodeIndex, processedNodes)
                    }
                }
                layerIndex++
                if (System.nanoTime() - startTime >= budgetNanos && layerIndex < layers.size) {
                    return@withLifecycleLock GraphUpdatePassWarmupSliceResult(false, layerIndex, 0, processedNodes)
                }
            }
            // The commit happens only once every layer is done. Slices that end early leave the
            // frame uncommitted.
            memoryStore.commitFrame()
            val duration = System.nanoTime() - startTime
            notifyUpdatePassEnd(duration)
            if (duration >= 50_000_000L) {
                PlayerAnimationStallDiagnostics.recordDurationGraphContext(
                    context,
                    definition.id,
                    "graph.executeUpdatePass.warmupSliceComplete",
                    duration,
                    "nodes=${executableUpdatePassNodes.size} layers=${layers.size} processed=$processedNodes mode=${updateContext.updateMode} tick=${updateContext.physicsTick}"
                )
            }
            // processedNodes counts only the nodes handled in this final slice, not the whole
            // warmup.
            GraphUpdatePassWarmupSliceResult(true, 0, 0, processedNodes)
        }
    }

    /**
     * Runs the full update pass in one go, with no budget or deadline override.
     */
    private fun executeUpdatePassLocked(updateContext: UpdateContext): NodeOutput? {
        val startTime = System.nanoTime()
        val context = updateContext.graphContext
        if (context == null) {
            throw IllegalStateException("UpdateContext.graphContext is required for executeUpdatePass")
        }
        val runtimeUpdateContext = updateContext.copy(
            memoryStore = memoryStore
        )
        val executableUpdatePassNodes = activeNodes.filter {
            it.id in updatePassNodes && it.weight > 0.0001f
        }
        if (executableUpdatePassNodes.isEmpty()) {
            memoryStore.commitFrame()
            val duration = System.nanoTime() - startTime
            notifyUpdatePassEnd(duration)
            if (duration >= 50_000_000L) {
                PlayerAnimationStallDiagnostics.recordDurationGraphContext(
                    context,
                    definition.id,
                    "graph.executeUpdatePass",
                    duration,
                    "nodes=0 mode=${updateContext.updateMode} tick=${updateContext.physicsTick}"
                )
            }
            return null
        }
        val buildLayersStartNanos = System.nanoTime()
        val layers = scheduler.buildLayers(executableUpdatePassNodes)
        val buildLayersDurationNanos = System.nanoTime() - buildLayersStartNanos
        if (buildLayersDurationNanos >= 50_000_000L) {
            PlayerAnimationStallDiagnostics.recordDurationGraphContext(
                context,
                definition.id,
                "graph.executeUpdatePass.buildLayers",
                buildLayersDurationNanos,
                "nodes=${executableUpdatePassNodes.size} layers=${layers.size} mode=${updateContext.updateMode} tick=${updateContext.physicsTick}"
            )
        }
        // Per-node timing is gathered only when enabled. Slow-node records and the whole-pass and
        // topNodes records below depend on it too.
        val updatePassNodeDurations = if (shouldCollectPlayerAnimationNodeDurations(context)) {
            PlayerAnimationTopNodeDurations()
        } else {
            null
        }
        layers.forEachIndexed { layerIndex, layer ->
            val layerStartNanos = System.nanoTime()
            val wireStartNanos = System.nanoTime()
            wireInputsForLayer(layer)
            val wireDurationNanos = System.nanoTime() - wireStartNanos
            if (wireDurationNanos >= 50_000_000L) {
                PlayerAnimationStallDiagnostics.recordDurationGraphContext(
                    context,
                    definition.id,
                    "graph.executeUpdatePass.wireLayer",
                    wireDurationNanos,
                    "layer=$layerIndex nodes=${layer.size} mode=${updateContext.updateMode} tick=${updateContext.physicsTick}"
                )
            }
            layer.forEach { node ->
                val nodeStartNanos = System.nanoTime()
                // 本帧已预先算出输出的节点直接刷新缓存，不再重新 evaluate。
                val reusedOutput = node.id in precomputedUpdateOutputsThisFrame && node.cachedOutput != null
                val output =
                    try {
                        if (reusedOutput) {
                            node.refreshCachedEvaluation()!!
                        } else {
                            node.evaluateForGraph(context, runtimeUpdateContext)
                        }
                    } finally {
                        val nodeDurationNanos = System.nanoTime() - nodeStartNanos
                        updatePassNodeDurations?.let { durations ->
                            durations.record(
                                node.id,
                                node.definition.implId,
                                layerIndex,
                                nodeDurationNanos,
                            )
                            // This is measured again after record() so that the recording cost
                            // counts toward the slow-node check.
                            val slowNodeDurationNanos = System.nanoTime() - nodeStartNanos
                            if (slowNodeDurationNanos >= 50_000_000L) {
                                PlayerAnimationStallDiagnostics.recordDurationGraphContext(
                                    context,
                                    definition.id,
                                    "graph.executeUpdatePass.node",
                                    slowNodeDurationNanos,
                                    "node=${node.id} impl=${node.definition.implId} layer=$layerIndex reused=$reusedOutput active=${node.isActive} weight=${formatTraceFloat(node.weight)} mode=${updateContext.updateMode} tick=${updateContext.physicsTick}"
                                )
                            }
                        }
                    }
                node.cachedOutput = output
            }
            val layerDurationNanos = System.nanoTime() - layerStartNanos
            if (layerDurationNanos >= 50_000_000L) {
                PlayerAnimationStallDiagnostics.recordDurationGraphContext(
                    context,
                    definition.id,
                    "graph.executeUpdatePass.layer",
                    layerDurationNanos,
                    "layer=$layerIndex nodes=${layer.size} mode=${updateContext.updateMode} tick=${updateContext.physicsTick}"
                )
            }
        }
        val commitStartNanos = System.nanoTime()
        memoryStore.commitFrame()
        val commitDurationNanos = System.nanoTime() - commitStartNanos
        if (commitDurationNanos >= 50_000_000L) {
            PlayerAnimationStallDiagnostics.recordDurationGraphContext(
                context,
                definition.id,
                "graph.executeUpdatePass.commitFrame",
                commitDurationNanos,
                "nodes=${executableUpdatePassNodes.size} layers=${layers.size} mode=${updateContext.updateMode} tick=${updateContext.physicsTick}"
            )
        }
        val duration = System.nanoTime() - startTime
        notifyUpdatePassEnd(duration)
        // When collection is off, a slow full pass is not recorded at all. The empty-pass branch
        // above records regardless.
        if (updatePassNodeDurations != null) {
            if (duration >= 50_000_000L) {
                PlayerAnimationStallDiagnostics.recordDurationGraphContext(
                    context,
                    definition.id,
                    "graph.executeUpdatePass",
                    duration,
                    "nodes=${executableUpdatePassNodes.size} layers=${layers.size} mode=${updateContext.updateMode} tick=${updateContext.physicsTick}"
                )
            }
            if (duration >= 50_000_000L) {
                PlayerAnimationStallDiagnostics.recordDurationGraphContext(
                    context,
                    definition.id,
                    "graph.executeUpdatePass.topNodes",
                    duration,
                    updatePassNodeDurations.detail()
                )
            }
        }
        // Returns null if the output node id is unknown or has never produced an output. If that
        // node was filtered out this pass, its output from an earlier pass is returned.
        return nodes[definition.outputPort.nodeId]?.cachedOutput
    }
}
