package cn.velvatec.state_tree.model

/**
 * One entry of a state tree instance's debug history.
 */
data class StateTreeExecutionRecord(
    val timestamp: Long,
    val eventType: String,
    val stateId: String?,
    val eventName: String?,
    val data: Map<String, Any?> = emptyMap(),
)
