/*
 * Adapts DebugHook for a child graph evaluated inside a parent node, forwarding only node-level
 * and stage-level timing to the parent hook and attributing it to the parent instance and node.
 * Whole-graph update and evaluate callbacks are dropped. Events from graphs nested further down
 * are re-sent with this wrapper's node id prepended as a path segment, so each level of wrapping
 * adds one more segment. For example, a wrapper for parent node "blend" that receives a nested
 * event for node "sub" forwards it as "blend/sub".
 */
package cn.tallenia.spark_core.animation.parallel_graph.debug

import cn.tallenia.spark_core.animation.parallel_graph.data.PoseData
import cn.tallenia.spark_core.animation.parallel_graph.data.RootMotionData
import cn.tallenia.spark_core.animation.parallel_graph.execution.GraphContext
import cn.tallenia.spark_core.animation.parallel_graph.execution.UpdateContext
import cn.tallenia.spark_core.animation.parallel_graph.instance.NodeInstance
import cn.tallenia.spark_core.animation.parallel_graph.instance.ParallelGraphInstance

/**
 * Pass-through DebugHook wrapper for nested graph evaluation.
 *
 * Forwards the child graph's node-level timing events to the parent hook,
 * attributed to the parent instance and node.
 */
class NestedGraphTimingDebugHook(
    private val parentHook: DebugHook,
    private val parentInstance: ParallelGraphInstance,
    private val parentNodeId: String
) : DebugHook {

    /**
     * Update and evaluate start/end events of the child graph are ignored, so only node and stage
     * timings reach parentHook.
     */
    override fun onUpdateStart(instance: ParallelGraphInstance, context: UpdateContext) {}
    override fun onUpdateEnd(
        instance: ParallelGraphInstance,
        activeNodes: List<NodeInstance>,
        nodeWeights: Map<String, Float>,
        duration: Long
    ) {}

    override fun onEvaluateStart(instance: ParallelGraphInstance, context: GraphContext) {}
    override fun onEvaluateEnd(
        instance: ParallelGraphInstance,
        finalPose: PoseData,
        rootMotion: RootMotionData?,
        duration: Long
    ) {}

    /**
     * A plain node timing from the child is converted into a nested event, with the reporting
     * instance passed as the child instance.
     */
    override fun onNodeEvaluateEnd(instance: ParallelGraphInstance, nodeId: String, duration: Long) {
        parentHook.onNestedNodeEvaluateEnd(parentInstance, parentNodeId, instance, nodeId, duration)
    }

    override fun onNodeEvaluateStageEnd(
        instance: ParallelGraphInstance,
        nodeId: String,
        stageName: String,
        duration: Long
    ) {
        parentHook.onNestedNodeEvaluateStageEnd(parentInstance, parentNodeId, instance, nodeId, stageName, duration)
    }

    /**
     * The parameter parentInstance shadows the property, so this.parentInstance is used to
     * attribute the event to the wrapper's own parent.
     */
    override fun onNestedGraphEvaluateEnd(
        parentInstance: ParallelGraphInstance,
        nodeId: String,
        childInstance: ParallelGraphInstance,
        duration: Long
    ) {
        // Forward to the parent hook with this node's path prefixed.
        parentHook.onNestedGraphEvaluateEnd(this.parentInstance, "${this.parentNodeId}/$nodeId", childInstance, duration)
    }

    /**
     * Only the parent node id gets the prefix; the child node id passes through unchanged, so an
     * incoming "sub" under parent node "blend" is forwarded as "blend/sub".
     */
    override fun onNestedNodeEvaluateEnd(
        parentInstance: ParallelGraphInstance,
        parentNodeId: String,
        childInstance: ParallelGraphInstance,
        childNodeId: String,
        duration: Long
    ) {
        parentHook.onNestedNodeEvaluateEnd(
            this.parentInstance,
            "${this.parentNodeId}/$parentNodeId",
            childInstance,
            childNodeId,
            duration
        )
    }

    /**
     * Same path prefixing as the node variant, with the stage name and duration forwarded
     * unchanged.
     */
    override fun onNestedNodeEvaluateStageEnd(
        parentInstance: ParallelGraphInstance,
        parentNodeId: String,
        childInstance: ParallelGraphInstance,
        childNodeId: String,
        stageName: String,
        duration: Long
    ) {
        parentHook.onNestedNodeEvaluateStageEnd(
            this.parentInstance,
            "${this.parentNodeId}/$parentNodeId",
            childInstance,
            childNodeId,
            stageName,
            duration
        )
    }
}
