/*
 * Declares the callbacks a ParallelGraphInstance makes into a debug observer around its update and
 * evaluate passes. Only the four phase start and end methods are abstract. The layer, node, stage,
 * nested-graph, state-machine and parameter callbacks have empty defaults, so an implementation
 * overrides just the ones it records.
 */
package cn.tallenia.spark_core.animation.parallel_graph.debug

import cn.tallenia.spark_core.animation.parallel_graph.data.PoseData
import cn.tallenia.spark_core.animation.parallel_graph.data.RootMotionData
import cn.tallenia.spark_core.animation.parallel_graph.execution.GraphContext
import cn.tallenia.spark_core.animation.parallel_graph.execution.UpdateContext
import cn.tallenia.spark_core.animation.parallel_graph.instance.NodeInstance
import cn.tallenia.spark_core.animation.parallel_graph.instance.ParallelGraphInstance

/**
 * ParallelGraphInstance的调试拦截器接口
 */
interface DebugHook {
    /**
     * DebugDataCollector treats this call as the start of a frame and builds its record from
     * onUpdateEnd, onEvaluateStart and onEvaluateEnd arriving after it in that order.
     */
    fun onUpdateStart(instance: ParallelGraphInstance, context: UpdateContext)
    fun onUpdateEnd(
        instance: ParallelGraphInstance,
        activeNodes: List<NodeInstance>,
        nodeWeights: Map<String, Float>,
        duration: Long
    )
    fun onEvaluateStart(instance: ParallelGraphInstance, context: GraphContext)
    fun onEvaluateEnd(
        instance: ParallelGraphInstance,
        finalPose: PoseData,
        rootMotion: RootMotionData?,
        duration: Long
    )

    /**
     * DebugDataCollector pairs each layer end with the latest layer start and times the layer from
     * that start.
     */
    fun onLayerStart(instance: ParallelGraphInstance, layerIndex: Int, nodeIds: List<String>) { /* 默认空实现 */ }
    fun onLayerEnd(instance: ParallelGraphInstance, layerIndex: Int, duration: Long) { /* 默认空实现 */ }
    fun onNodeEvaluateEnd(instance: ParallelGraphInstance, nodeId: String, duration: Long) { /* 默认空实现 */ }
    fun onNodeEvaluateStageEnd(instance: ParallelGraphInstance, nodeId: String, stageName: String, duration: Long) { /* 默认空实现 */ }
    fun onUpdatePassEnd(instance: ParallelGraphInstance, duration: Long) { /* 默认空实现 */ }
    fun onBridgeStageEnd(instance: ParallelGraphInstance, stageName: String, duration: Long) { /* 默认空实现 */ }

    // 层级PG桥接
    fun onNestedGraphEvaluateEnd(
        parentInstance: ParallelGraphInstance,
        nodeId: String,
        childInstance: ParallelGraphInstance,
        duration: Long
    ) { /* 默认空实现 */ }
    /**
     * Nested variants pass both instances plus the parent node id, identifying which node of the
     * parent hosts the child graph and which child node reported.
     */
    fun onNestedNodeEvaluateEnd(
        parentInstance: ParallelGraphInstance,
        parentNodeId: String,
        childInstance: ParallelGraphInstance,
        childNodeId: String,
        duration: Long
    ) { /* 默认空实现 */ }
    fun onNestedNodeEvaluateStageEnd(
        parentInstance: ParallelGraphInstance,
        parentNodeId: String,
        childInstance: ParallelGraphInstance,
        childNodeId: String,
        stageName: String,
        duration: Long
    ) { /* 默认空实现 */ }

    // 状态机相关事件
    fun onStateMachineTransition(
        instance: ParallelGraphInstance,
        stateMachineNodeId: String,
        fromStateId: String,
        toStateId: String,
        logicType: String
    ) { /* 默认空实现 */ }

    /**
     * Old and new values are untyped and either may be null.
     */
    fun onParameterChanged(
        instance: ParallelGraphInstance,
        parameterName: String,
        oldValue: Any?,
        newValue: Any?
    ) { /* 默认空实现 */ }
}
