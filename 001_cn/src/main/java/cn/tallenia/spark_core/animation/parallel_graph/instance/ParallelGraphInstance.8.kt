package cn.tallenia.spark_core.animation.parallel_graph.instance

import cn.tallenia.spark_core.animation.parallel_graph.data.NodeOutput
import cn.tallenia.spark_core.animation.parallel_graph.data.PoseData
import cn.tallenia.spark_core.animation.parallel_graph.debug.DebugHook
import cn.tallenia.spark_core.animation.parallel_graph.definition.ConnectionDefinition
import cn.tallenia.spark_core.animation.parallel_graph.definition.ParallelGraphDefinition
import cn.tallenia.spark_core.animation.parallel_graph.execution.GraphContext
import cn.tallenia.spark_core.animation.parallel_graph.player.PlayerAnimationStallDiagnostics
import cn.tallenia.spark_core.animation.parallel_graph.player.PlayerAnimationTopNodeDurations
import cn.tallenia.spark_core.animation.parallel_graph.player.shouldCollectPlayerAnimationNodeDurations
import cn.tallenia.spark_core.animation.parallel_graph.scheduler.GraphScheduler
import cn.tallenia.spark_core.animation.parallel_graph.scheduler.TaskExecutor
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * Holds per-instance node state for one graph definition and evaluates it layer by layer, either
 * serially or through the task executor's parallel path.
 */
class ParallelGraphInstance(
    nodes: List<NodeInstance>,
    private val scheduler: GraphScheduler,
    private val taskExecutor: TaskExecutor,
    private val definition: ParallelGraphDefinition
) {
    companion object {
        private val logger: Logger = LoggerFactory.getLogger(ParallelGraphInstance::class.java)
    }

    /**
     * With duplicate ids the last node in the list wins.
     */
    private val nodes: Map<String, NodeInstance> = nodes.associateBy { it.id }
    /**
     * Inactive nodes are never evaluated, though they stay in the map for lookups.
     */
    private val evaluateNodes: List<NodeInstance> = this.nodes.values.filter { it.isActive }
    /**
     * Seeded with the active output nodes. It is mutable so that markUpdatePassDependencies can
     * add their upstream nodes.
     */
    private val updatePassNodes: MutableSet<String> = definition.outputNodes
        .filter { nodeId -> this.nodes[nodeId]?.isActive == true }
        .toMutableSet()
    /**
     * Nodes with no incoming connection have no entry here, so lookups go through orEmpty.
     */
    private val incomingConnectionsByTarget: Map<String, List<ConnectionDefinition>> = definition.connections
        .groupBy { it.targetNode }

    private var debugHook: DebugHook? = null

    /**
     * Setting and clearing the hook are serialized on this instance.
     */
    @Synchronized
    fun setDebugHook(hook: DebugHook) {
        this.debugHook = hook

        // Only a LayeredExecutor gets the per-node callback. With other executors the hook sees
        // layer events but no node events.
        if (taskExecutor is LayeredExecutor) {
            taskExecutor.setNodeExecutionCallback { nodeInstance, initialDurationNanos ->
                val wrappedTask = notifyNodeEvaluateStart(nodeInstance)
                // If the hook returns a wrapped task, that task is run and timed, and its duration
                // replaces the executor's. Otherwise the executor's duration is reported as is.
                val duration = if (wrappedTask != null) {
                    val nodeStart = System.nanoTime()
                    wrappedTask()
                    System.nanoTime() - nodeStart
                } else {
                    initialDurationNanos
                }
                notifyNodeEvaluateEnd(nodeInstance.id, duration)
            }
        }
    }

    @Synchronized
    fun clearDebugHook() {
        this.debugHook = null

        if (taskExecutor is LayeredExecutor) {
            taskExecutor.setNodeExecutionCallback(null)
        }
    }

    private fun evaluateSerialOutput(context: GraphContext): NodeOutput {
        // Layers are rebuilt from the active nodes on every evaluate.
        val layers = scheduler.buildLayers(evaluateNodes)
        val evaluateNodeDurations = if (shouldCollectPlayerAnimationNodeDurations(context)) {
            PlayerAnimationTopNodeDurations()
        } else {
            null
        }

        layers.forEachIndexed { layerIndex, layer ->
            try {
                debugHook?.onLayerStart(this, layerIndex, layer.map { it.id })
            } catch (e: Exception) {
                logger.debug("DebugHook.onLayerStart failed", e)
            }

            val layerStartTime = System.nanoTime()

            val wireStart = System.nanoTime()
            // Inputs must be wired before the layer runs because they come from outputs cached by
            // earlier layers.
            wireInputsForLayer(layer)
            PlayerAnimationStallDiagnostics.recordSlowGraphContext(
                context,
                definition.id,
                "graph.evaluate.wireLayer",
                wireStart
            ) {
                "layer=$layerIndex nodes=${layer.size} mode=serial"
            }

            taskExecutor.executeLayerSerial(layer, context) { node, duration ->
                evaluateNodeDurations?.record(node.id, duration)
                PlayerAnimationStallDiagnostics.recordDurationGraphContext(
                    context,
                    definition.id,
                    "graph.evaluate.node",
                    duration
                ) {
                    "layer=$layerIndex node=${node.id} mode=serial"
                }
            }

            // The layer time includes wiring, since it is measured from before wireInputsForLayer.
            val layerDuration = System.nanoTime() - layerStartTime
            PlayerAnimationStallDiagnostics.recordSlowGraphContext(
                context,
                definition.id,
                "graph.evaluate.layer",
                layerStartTime
            ) {
                "layer=$layerIndex nodes=${layer.size} mode=serial"
            }

            // Hook failures are logged at debug level and swallowed so that a debug hook can never
            // abort evaluation.
            try {
                debugHook?.onLayerEnd(this, layerIndex, layerDuration)
            } catch (e: Exception) {
                logger.debug("DebugHook.onLayerEnd failed", e)
            }
        }
        recordEvaluateTopNodes(context, evaluateNodeDurations)
        return getOutputNodeOutput()
    }

    private suspend fun evaluateParallelOutput(context: GraphContext): NodeOutput {
        val layers = scheduler.buildLayers(evaluateNodes)
        val evaluateNodeDurations = if (shouldCollectPlayerAnimationNodeDurations(context)) {
            PlayerAnimationTopNodeDurations()
        } else {
            null
        }

        layers.forEachIndexed { layerIndex, layer ->
            try {
                debugHook?.onLayerStart(this, layerIndex, layer.map { it.id })
            } catch (e: Exception) {
                logger.debug("DebugHook.onLayerStart failed", e)
            }

            val layerStartTime = System.nanoTime()

            val wireStart = System.nanoTime()
            wireInputsForLayer(layer)
            PlayerAnimationStallDiagnostics.recordSlowGraphContext(
                context,
                definition.id,
                "graph.evaluate.wireLayer",
                wireStart
            ) {
                "layer=$layerIndex nodes=${layer.size} mode=parallel"
            }

            taskExecutor.executeLayer(layer, context) { node, duration ->
                evaluateNodeDurations?.record(node.id, duration)
                PlayerAnimationStallDiagnostics.recordDurationGraphContext(
                    context,
                    definition.id,
                    "graph.evaluate.node",
                    duration
                ) {
                    "layer=$layerIndex node=${node.id} mode=parallel"
                }
            }

            val layerDuration = System.nanoTime() - layerStartTime
            PlayerAnimationStallDiagnostics.recordSlowGraphContext(
                context,
                definition.id,
                "graph.evaluate.layer",
                layerStartTime
            ) {
                "layer=$layerIndex nodes=${layer.size} mode=parallel"
            }

            try {
                debugHook?.onLayerEnd(this, layerIndex, layerDuration)
            } catch (e: Exception) {
                logger.debug("DebugHook.onLayerEnd failed", e)
            }
        }
        recordEvaluateTopNodes(context, evaluateNodeDurations)
        return getOutputNodeOutput()
    }

    // Reports the collected per-node durations once the whole evaluate pass was slow.
    private fun recordEvaluateTopNodes(context: GraphContext, nodeDurations: PlayerAnimationTopNodeDurations?) {
        // Skipped when durations are not being collected or no node recorded one.
        if (nodeDurations == null || nodeDurations.isEmpty()) return

        PlayerAnimationStallDiagnostics.recordDurationGraphContext(
            context,
            definition.id,
            "graph.evaluate.topNodes",
            nodeDurations.totalDurationNanos()
        ) {
            nodeDurations.detail()
        }
    }

    private fun wireInputsForLayer(layer: List<NodeInstance>) {
        if (layer.isEmpty()) return

        for (node in layer) {
            val incomingConnections = incomingConnectionsByTarget[node.id].orEmpty()
            for (conn in incomingConnections) {
                // A connection from an unknown node, or from a node with no cached output, is
                // skipped and leaves that port unset by this pass.
                val sourceNode = nodes[conn.sourceNode] ?: continue
                val sourceOutput = sourceNode.cachedOutput ?: continue
                node.setInput(conn.targetPort, sourceOutput)
            }
        }
    }

    /**
     * Returns null both when no hook is set and when the hook threw.
     */
    private fun notifyNodeEvaluateStart(node: NodeInstance): (() -> Unit)? {
        return try {
            debugHook?.onNodeEvaluateStart(this, node.id)
        } catch (e: Exception) {
            logger.debug("DebugHook.onNodeEvaluateStart failed for node: ${node.id}", e)
            null
        }
    }

    private fun notifyNodeEvaluateEnd(nodeId: String, duration: Long) {
        try {
            debugHook?.onNodeEvaluateEnd(this, nodeId, duration)
        } catch (e: Exception) {
            logger.debug("DebugHook.onNodeEvaluateEnd failed for node: $nodeId", e)
        }
    }

    private fun notifyUpdatePassEnd(duration: Long) {
        try {
            debugHook?.onUpdatePassEnd(this, duration)
        } catch (e: Exception) {
            logger.debug("DebugHook.onUpdatePassEnd failed", e)
        }
    }

    private fun markUpdatePassDependencies(nodeId: String) {
        // add returns false for a node already marked. That stops the walk at shared dependencies
        // and cycles. Output nodes are pre-seeded, so passing one returns at once.
        if (!updatePassNodes.add(nodeId)) return

        val incomingConnections = incomingConnectionsByTarget[nodeId].orEmpty()
        for (connection in incomingConnections) {
            val sourceNode = nodes[connection.sourceNode] ?: continue
            // Inactive sources are neither marked nor walked through.
            if (!sourceNode.isActive) continue
            markUpdatePassDependencies(sourceNode.id)
        }
    }

    /**
     * True if the node has any capability other than PURE_EVALUATE.
     */
    private fun NodeInstance.hasUpdatePassSideEffect(): Boolean =
        capabilities.any { it != NodeCapability.PURE_EVALUATE }

    private fun getOutputNodeOutput(): NodeOutput {
        // single() throws unless exactly one output node is defined. A missing node or an empty
        // cache raises the error below.
        return nodes[definition.outputNodes.single()]?.cachedOutput
            ?: error("Output node did not produce pose data")
    }

    private fun getOutputPose(): PoseData {
        // The output can exist without a pose, which is also treated as an error.
        return getOutputNodeOutput().pose
            ?: error("Output node did not produce pose data")
    }
}
