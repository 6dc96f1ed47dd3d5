package cn.tallenia.spark_core.animation.parallel_graph.debug

/** 节点状态 */
data class NodeStateData(
    val nodeId: String,
    val nodeType: String,
    val implId: String = "",
    val isActive: Boolean,
    val weight: Float,
    val stateMachine: StateMachineSnapshot? = null,
    val customData: Map<String, Any> = emptyMap()
)
