package cn.tallenia.spark_core.animation.parallel_graph.instance

import cn.tallenia.spark_core.animation.parallel_graph.AnimationFlowTrace
import cn.tallenia.spark_core.animation.parallel_graph.DataType
import cn.tallenia.spark_core.animation.parallel_graph.data.NodeOutput
import cn.tallenia.spark_core.animation.parallel_graph.data.PoseData
import cn.tallenia.spark_core.animation.parallel_graph.definition.ConnectionDefinition
import cn.tallenia.spark_core.animation.parallel_graph.execution.UpdateContext
import kotlin.collections.ArrayDeque
import org.slf4j.LoggerFactory

/**
 * 并行图实例
 * 持有图定义和节点实例的运行时绑定
 */
class ParallelGraphInstance(
) {

    private companion object {
        private val logger = LoggerFactory.getLogger(ParallelGraphInstance::class.java)
    }

    /**
     * Returns the source's cached output unchanged unless the input is a non-pose value from a
     * source without command or world-query capability. In that case the source is evaluated once
     * and the result is cached.
     */
    private fun precomputeImmediateInputIfNeeded(
        parent: NodeInstance,
        source: NodeInstance,
        connection: ConnectionDefinition,
        context: UpdateContext,
    ): NodeOutput? {
        val graphContext = context.graphContext ?: return source.cachedOutput
        // The parent's declared input port type wins. The source's output port type is only a
        // fallback. If neither declares one, the current cache is returned and may be null.
        val inputType = parent.definition.inputPorts.firstOrNull { it.name == connection.targetPort }?.dataType
            ?: source.definition.outputPorts.firstOrNull { it.name == connection.sourcePort }?.dataType
            ?: return source.cachedOutput

        // Pose inputs are never evaluated ahead of time here. Only an existing cache is handed
        // back.
        if (inputType == DataType.POSE) {
            return source.cachedOutput
        }
        // Command and world-query sources are never evaluated from this path, even when their
        // cache is empty.
        if (source.capabilities.contains(NodeCapability.UPDATE_COMMAND) || source.capabilities.contains(NodeCapability.UPDATE_WORLD_QUERY)) {
            return source.cachedOutput
        }

        // An existing cache short-circuits, so a source is evaluated at most once until its cache
        // is cleared.
        source.cachedOutput?.let { return it }
        // Sources with update-pass side effects also receive the update context.
        val output = if (source.hasUpdatePassSideEffect()) {
            source.evaluateForGraph(graphContext, context)
        } else {
            source.evaluateForGraph(graphContext)
        }
        source.cachedOutput = output
        // Records which sources were filled here during the current frame.
        precomputedUpdateOutputsThisFrame.add(source.id)
        // Tracing is gated on both the flow trace flag and debug level. The output is returned
        // either way.
        if (!AnimationFlowTrace.enabled() || !logger.isDebugEnabled) return output
        logger.debug(
            "[AnimFlow:GraphPrecomputeInput] graph={} parent={} port={} source={} tick={} portType={} sideEffect={} hasPose={} hasAny={}",
            definition.id,
            parent.id,
            connection.targetPort,
            source.id,
            context.physicsTick,
            inputType,
            source.hasUpdatePassSideEffect(),
            output.pose != null,
            output.anyValue != null,
        )
        return output
    }

    private fun traceGraphNodeControlEntry(
        node: NodeInstance,
        context: UpdateContext,
        parentId: String?,
        parentPort: String?,
        childWeight: Float?,
        repeatedUpdate: Boolean,
        updateCallIndex: Int,
        resetFromParent: Boolean,
        restartFromParent: Boolean,
    ) {
        // Only entries carrying a reset or restart from the parent are logged.
        if (!resetFromParent && !restartFromParent) return
        if (!AnimationFlowTrace.enabled() || !logger.isDebugEnabled) return
        logger.debug(
            "[AnimFlow:GraphNodeControlEntry] graph={} node={} impl={} class={} fromParent={} fromPort={} tick={} contextWeight={} incomingChildWeight={} forceUpdate={} repeated={} callIndex={} active={} incomingReset={} incomingRestart={}",
            definition.id,
            node.id,
            node.definition.implId,
            node::class.java.simpleName,
            parentId.orEmpty(),
            parentPort.orEmpty(),
            context.physicsTick,
            context.weight,
            childWeight,
            context.forceUpdate,
            repeatedUpdate,
            updateCallIndex,
            node.isActive,
            resetFromParent,
            restartFromParent,
        )
    }

    private fun traceGraphChildControl(
        parent: NodeInstance,
        child: NodeInstance,
        connection: ConnectionDefinition,
        context: UpdateContext,
        parentId: String?,
        parentPort: String?,
        previousWeight: Float,
        childWeight: Float,
        forceChildUpdate: Boolean,
        resetFromParent: Boolean,
        restartFromParent: Boolean,
        resetOnActivation: Boolean,
        restartThisFrame: Boolean,
        releaseThisFrame: Boolean,
    ) {
        if (!AnimationFlowTrace.enabled() || !logger.isDebugEnabled) return
        // Logs only when some control flag is set, or when a playback-control node feeds a clip
        // node.
        val relevant = resetOnActivation ||
            restartThisFrame ||
            releaseThisFrame ||
            resetFromParent ||
            restartFromParent ||
            isPlaybackControlTraceBridge(parent, child)
        if (!relevant) return
        logger.debug(
            "[AnimFlow:GraphChildControl] graph={} parent={} parentImpl={} parentClass={} parentFrom={} parentFromPort={} port={} child={} childImpl={} childClass={} tick={} parentWeight={} previousChildWeight={} childWeight={} forceUpdate={} incomingReset={} incomingRestart={} incomingRelease={} resetOnActivation={} restartThisFrame={} releaseThisFrame={} willResetChild={}",
            definition.id,
            parent.id,
            parent.definition.implId,
            parent::class.java.simpleName,
            parentId.orEmpty(),
            parentPort.orEmpty(),
            connection.targetPort,
            child.id,
            child.definition.implId,
            child::class.java.simpleName,
            context.physicsTick,
            context.weight,
            previousWeight,
            childWeight,
            forceChildUpdate,
            resetFromParent,
            restartFromParent,
            context.playbackRelease,
            resetOnActivation,
            restartThisFrame,
            releaseThisFrame,
            resetOnActivation || restartThisFrame,
        )
    }

    private fun traceGraphChildControlSkip(
        parent: NodeInstance,
        child: NodeInstance,
        connection: ConnectionDefinition,
        context: UpdateContext,
        parentId: String?,
        parentPort: String?,
        incomingChildWeight: Float,
        resetFromParent: Boolean,
        restartFromParent: Boolean,
    ) {
        if (!AnimationFlowTrace.enabled() || !logger.isDebugEnabled) return
        // Called only for children skipped at zero weight without force, so the reason and
        // forceUpdate=false are fixed in the message.
        val relevant = resetFromParent ||
            restartFromParent ||
            isPlaybackControlTraceBridge(parent, child) ||
            isPlaybackControlTraceNode(parent) ||
            isPlaybackControlTraceNode(child)
        if (!relevant) return
        logger.debug(
            "[AnimFlow:GraphChildControlSkip] graph={} parent={} parentImpl={} parentClass={} parentFrom={} parentFromPort={} port={} child={} childImpl={} childClass={} tick={} parentWeight={} childWeight={} forceUpdate=false incomingReset={} incomingRestart={} reason=zero_weight_no_force",
            definition.id,
            parent.id,
            parent.definition.implId,
            parent::class.java.simpleName,
            parentId.orEmpty(),
            parentPort.orEmpty(),
            connection.targetPort,
            child.id,
            child.definition.implId,
            child::class.java.simpleName,
            context.physicsTick,
            context.weight,
            incomingChildWeight,
            resetFromParent,
            restartFromParent,
        )
    }

    private fun isPlaybackControlTraceBridge(parent: NodeInstance, child: NodeInstance): Boolean {
        return isPlaybackControlTraceNode(parent) && isClipNode(child)
    }

    private fun isPlaybackControlTraceNode(node: NodeInstance): Boolean {
        return isRootMotionNode(node) || isHeadLookControlNode(node) || isLookAtNode(node)
    }

    /**
     * Every node-kind check is a case-insensitive substring match on the impl id or the class
     * simple name. Any longer name containing the fragment also matches.
     */
    private fun isRootMotionNode(node: NodeInstance): Boolean {
        return node.definition.implId.toString().contains("root_motion", ignoreCase = true) ||
            node::class.java.simpleName.contains("RootMotion", ignoreCase = true)
    }

    private fun isHeadLookControlNode(node: NodeInstance): Boolean {
        return node.definition.implId.toString().contains("head_look", ignoreCase = true) ||
            node::class.java.simpleName.contains("HeadLook", ignoreCase = true)
    }

    private fun isLookAtNode(node: NodeInstance): Boolean {
        return node.definition.implId.toString().contains("look_at", ignoreCase = true) ||
            node::class.java.simpleName.contains("LookAt", ignoreCase = true)
    }

    private fun isClipNode(node: NodeInstance): Boolean {
        return node.definition.implId.toString().contains("clip", ignoreCase = true) ||
            node::class.java.simpleName.contains("Clip", ignoreCase = true)
    }

    fun clearEvaluateCache() {
        for (node in nodes.values) {
            node.clearCache()
        }
    }

    /**
     * Counts as prepared when evaluate nodes exist, or when the output node already holds a cached
     * output.
     */
    fun hasPreparedEvaluatePlan(): Boolean {
        if (evaluateNodes.isNotEmpty()) return true
        val outputNode = nodes[definition.outputPort.nodeId] ?: return false
        return outputNode.cachedOutput != null
    }

    /**
     * Returns how many nodes had their cache cleared. The result is 0 for an empty set or when no
     * node uses a listed implementation.
     */
    fun clearEvaluateCacheForImplementationsAndDependents(implIds: Set<String>): Int {
        if (implIds.isEmpty()) return 0
        val rootNodeIds = nodes.values
            .asSequence()
            .filter { it.definition.implId.toString() in implIds }
            .map { it.id }
            .toSet()
        if (rootNodeIds.isEmpty()) return 0
        return clearEvaluateCacheForNodesAndDependents(rootNodeIds)
    }

    // 从根节点沿出边广度遍历，清除其自身及所有下游节点的缓存
    private fun clearEvaluateCacheForNodesAndDependents(rootNodeIds: Set<String>): Int {
        val invalidatedNodeIds = mutableSetOf<String>()
        val queue = ArrayDeque<String>()
        for (rootNodeId in rootNodeIds) {
            // Unknown root ids are skipped. The visited set keeps duplicate roots and cycles from
            // being queued twice.
            if (rootNodeId !in nodes) continue
            if (invalidatedNodeIds.add(rootNodeId)) {
                queue.addLast(rootNodeId)
            }
        }

        while (queue.isNotEmpty()) {
            val nodeId = queue.removeFirst()
            // For example, with edges A→B, B→C and A→C and root A, the nodes cleared are A, B and
            // C, so the count is 3.
            for (conn in outgoingConnectionsBySource[nodeId].orEmpty()) {
                val dependentNodeId = conn.targetNode
                // Connections to targets without an instance are ignored.
                if (dependentNodeId !in nodes) continue
                if (invalidatedNodeIds.add(dependentNodeId)) {
                    queue.addLast(dependentNodeId)
                }
            }
        }

        for (nodeId in invalidatedNodeIds) {
            nodes[nodeId]?.clearCache()
        }
        return invalidatedNodeIds.size
    }

    /**
     * Returns null when the node is unknown, has no cache, or its cached output holds no pose.
     */
    internal fun getCachedNodePose(nodeId: String): PoseData? {
        val node = nodes[nodeId] ?: return null
        return node.cachedOutput?.pose
    }
}
