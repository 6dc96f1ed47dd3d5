package cn.tallenia.spark_core.animation.parallel_graph.debug

/**
 * 状态机状态变更事件
 */
data class StateMachineTransitionEvent(
    override val timestamp: Long,
    override val graphId: String,
    override val entityId: Int,
    val stateMachineNodeId: String,
    val fromStateId: String,
    val toStateId: String,
    val logicType: String
) : DebugEvent()
