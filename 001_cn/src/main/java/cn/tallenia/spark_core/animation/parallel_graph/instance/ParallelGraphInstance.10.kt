package cn.tallenia.spark_core.animation.parallel_graph.instance

import cn.tallenia.spark_core.animation.parallel_graph.ParallelismMode
import cn.tallenia.spark_core.animation.parallel_graph.data.NodeOutput
import cn.tallenia.spark_core.animation.parallel_graph.data.PoseData
import cn.tallenia.spark_core.animation.parallel_graph.debug.DebugHook
import cn.tallenia.spark_core.animation.parallel_graph.definition.ParallelGraphDefinition
import cn.tallenia.spark_core.animation.parallel_graph.execution.GraphContext
import cn.tallenia.spark_core.animation.parallel_graph.execution.GraphNodeMemoryStore
import cn.tallenia.spark_core.animation.parallel_graph.execution.UpdateContext
import org.slf4j.LoggerFactory
import java.util.Collections
import java.util.IdentityHashMap
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

class ParallelGraphInstance {

    companion object {
        private val logger = LoggerFactory.getLogger(ParallelGraphInstance::class.java)

        private val DEBUG_ANIMATION_NODE_KEYS = listOf(
            "animationPlaybackState",
            "animationId",
            "animationName",
            "rawTime",
            "rawTimeBefore",
            "rawTimeAfter",
            "effectiveRate",
            "playbackDirection",
            "startTime",
            "endTime",
            "animationPlaying",
            "animationPaused",
            "animationFinished",
            "playingEntryCount",
            "playingBlendWeight",
            "syncGroupId",
            "syncGroupWeight",
            "syncGroupBlendWeight",
            "syncGroupRateSum",
            "syncGroupEntries",
            "syncLeaderClipName",
            "syncLeaderHasCycle",
            "syncLeaderDuration",
            "syncLeaderTime",
            "syncProgressError",
            "syncRateOverridden",
            "syncWorling",
            "syncLeader"
        )

        /**
         * Keys a remembered child weight by the input slot it feeds: target node, port and index
         * on that port.
         */
        internal data class ConnectionKey(val targetId: String, val targetPort: String, val index: Int)
    }

    val definition: ParallelGraphDefinition
    private val graphParameters: MutableMap<String, Any?>
    private val nodes: MutableMap<String, NodeInstance> = ConcurrentHashMap()
    private val activeNodes: MutableList<NodeInstance> = CopyOnWriteArrayList()
    private val evaluateNodes: MutableList<NodeInstance> = CopyOnWriteArrayList()
    private val memoryStore: GraphNodeMemoryStore
    private val lastChildWeights: MutableMap<ConnectionKey, Float> = ConcurrentHashMap()
    private var lifecycleUpdateFrame = 0L
    private var fallbackPose: PoseData? = null
    private var debugHook: DebugHook? = null
    private var failureCount = 0
    private val maxFailures: Int

    /**
     * Throws when the output node is absent or has not produced a cached output yet.
     */
    private fun getOutputNodeOutput(): NodeOutput {
        val outputNodeId = definition.outputPort.nodeId
        val outputNode = nodes[outputNodeId]
            ?: throw IllegalStateException("Output node not found: $outputNodeId")
        return outputNode.cachedOutput
            ?: throw IllegalStateException("Output node has no cached output")
    }

    fun setParameter(name: String, value: Any) {
        val oldValue = graphParameters[name]
        graphParameters[name] = value
        // The hook fires only when the value changes by equals(). A throwing hook is logged at
        // debug level, and the new value stays stored.
        if (oldValue != value) {
            debugHook?.let { hook ->
                try {
                    hook.onParameterChanged(this, name, oldValue, value)
                } catch (e: Exception) {
                    logger.debug("DebugHook.onParameterChanged failed for param: $name", e)
                }
            }
        }
    }

    fun getParameter(name: String): Any? {
        // A stored null also falls through to the definition default, because `?:` cannot tell
        // "unset" from "set to null".
        return graphParameters[name] ?: definition.parameters[name]?.defaultValue
    }

    internal fun getParameterStorage(): MutableMap<String, Any?> {
        return graphParameters
    }

    fun debugAnimationNodeSummary(limit: Int = 8): String {
        val summaries = nodes.values
            .asSequence()
            .filter { it.isActive || it.weight >= 0.001f }
            .sortedWith(
                compareByDescending<NodeInstance> { it.isActive }
                    .thenByDescending { it.weight }
                    .thenBy { it.id }
            )
            .take(limit)
            .map { debugAnimationNodeSummary(it) }
            .toList()
            .takeIf { it.isNotEmpty() }
        return summaries?.joinToString("; ") ?: "none"
    }

    private fun debugAnimationNodeSummary(node: NodeInstance): String {
        // A throwing debugCustomData yields an empty map, so one node cannot break the whole
        // summary.
        val debug = runCatching { node.debugCustomData }
            .getOrDefault(emptyMap<String, Any?>())
        val pieces = DEBUG_ANIMATION_NODE_KEYS.mapNotNull { key ->
            debug[key]?.let { "$key=$it" }
        }.joinToString(",").ifBlank { "no-debug-data" }
        // Example: "walk:clip(active=true,w=0.500){animationId=3,rawTime=1.2}". Locale.ROOT keeps
        // the decimal point as '.'.
        return "${node.id}:${node.definition.implId}" +
            "(active=${node.isActive},w=${"%.3f".format(Locale.ROOT, node.weight)})" +
            "{$pieces}"
    }

    private fun nodeUpdateTraceDetail(node: NodeInstance, context: UpdateContext): String {
        return "node=${node.id} impl=${node.definition.implId} " +
            "inputWeight=${context.weight.formatTraceFloat()} nodeWeight=${node.weight.formatTraceFloat()} " +
            "active=${node.isActive} force=${context.forceUpdate} mode=${context.updateMode} " +
            "tick=${context.physicsTick} notify=${notifyTrace(context)}"
    }

    private fun childUpdateTraceDetail(
        parent: NodeInstance,
        child: NodeInstance,
        targetPort: String,
        childWeight: Float,
        previousWeight: Float,
        context: UpdateContext
    ): String {
        return "parent=${parent.id} parentImpl=${parent.definition.implId} " +
            "port=$targetPort child=${child.id} childImpl=${child.definition.implId} " +
            "childWeight=${childWeight.formatTraceFloat()} previousWeight=${previousWeight.formatTraceFloat()} " +
            "force=${context.forceUpdate} mode=${context.updateMode} tick=${context.physicsTick} " +
            "notify=${notifyTrace(context)}"
    }

    private fun notifyTrace(context: UpdateContext): String {
        val notify = context.notifyContext ?: return "-"
        return "${notify.stateMachineId}/${notify.stateId}"
    }

    /**
     * Locale.ROOT keeps trace numbers as "0.250" whatever the default locale is.
     */
    private fun Float.formatTraceFloat(): String = String.format(Locale.ROOT, "%.3f", this)

    fun reset() = withLifecycleLock {
        nodes.values.forEach { it.resetForGraphLifecycle() }
        fallbackPose = null
        failureCount = 0
        lastChildWeights.clear()
        lifecycleUpdateFrame = 0L
        memoryStore.reset()
    }

    /**
     * Unlike reset(), this keeps failureCount, the memory store and lifecycleUpdateFrame. Legacy
     * fallback state therefore survives a playback reset.
     */
    fun resetPlaybackState() = withLifecycleLock {
        nodes.values.forEach { it.resetForGraphLifecycle() }
        fallbackPose = null
        lastChildWeights.clear()
    }

    fun destroy() = withLifecycleLock {
        // Each onDestroy is caught on its own, so one failing node does not stop the rest from
        // being destroyed.
        nodes.values.forEach {
            try {
                it.onDestroy()
            } catch (e: Exception) {
                logger.error("Failed to destroy node ${it.id}", e)
            }
        }
        // After this, getOutputNodeOutput() throws, because the output node is gone.
        nodes.clear()
        activeNodes.clear()
        evaluateNodes.clear()
        memoryStore.reset()
    }

    /**
     * Only reset() clears failureCount. If maxFailures is zero or less, this is true from the
     * start.
     */
    fun shouldFallbackToLegacy(): Boolean = failureCount >= maxFailures

    suspend fun evaluateWithMode(mode: ParallelismMode, context: GraphContext): PoseData {
        return when (mode) {
            ParallelismMode.FORCE_SERIAL -> evaluateSerial(context)
            ParallelismMode.FORCE_PARALLEL -> evaluateParallel(context)
            // AUTO runs serially below three evaluate nodes; with 2 nodes it stays serial, and
            // with 3 or more it goes parallel.
            ParallelismMode.AUTO -> if (evaluateNodes.size < 3) evaluateSerial(context) else evaluateParallel(context)
        }
    }

    internal fun hasNodeCapability(capability: NodeCapability): Boolean {
        // Identity set keeps nested graph cycles from recursing forever
        val visited = Collections.newSetFromMap(IdentityHashMap<ParallelGraphInstance, Boolean>())
        return hasNodeCapability(capability, visited)
    }

    private fun hasNodeCapability(
        capability: NodeCapability,
        visited: MutableSet<ParallelGraphInstance>
    ): Boolean {
        // Returns false for a graph already seen, so a cycle of nested graphs ends the search
        // instead of recursing, and a graph shared by several nodes is checked only once.
        if (!visited.add(this)) return false
        val directCapability = nodes.values.any { node ->
            node.capabilities.contains(capability)
        }
        if (directCapability) return true
        return nodes.values.any { node ->
            node.nestedGraphInstances().any { nested ->
                nested.hasNodeCapability(capability, visited)
            }
        }
    }

    internal fun implementationIdsWithCapability(capability: NodeCapability): List<String> {
        val result = mutableListOf<String>()
        val visited = Collections.newSetFromMap(IdentityHashMap<ParallelGraphInstance, Boolean>())
        collectImplementationIdsWithCapability(capability, result, visited)
        return result
    }

    private fun collectImplementationIdsWithCapability(
        capability: NodeCapability,
        destination: MutableList<String>,
        visited: MutableSet<ParallelGraphInstance>
    ) {
        if (!visited.add(this)) return
        // Follows definition order and skips definitions with no live node. The same implId can
        // appear more than once in the result.
        definition.nodes.forEach { nodeDefinition ->
            val node = nodes[nodeDefinition.id] ?: return@forEach
            if (node.capabilities.contains(capability)) {
                destination += nodeDefinition.implId
            }
            node.nestedGraphInstances().forEach { nested ->
                nested.collectImplementationIdsWithCapability(capability, destination, visited)
            }
        }
    }
}
