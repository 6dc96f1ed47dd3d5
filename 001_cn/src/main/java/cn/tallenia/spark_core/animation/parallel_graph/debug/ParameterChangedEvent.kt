package cn.tallenia.spark_core.animation.parallel_graph.debug

/** 参数变化事件 */
data class ParameterChangedEvent(
    override val timestamp: Long,
    override val graphId: String,
    override val entityId: Int,
    val parameterName: String,
    val oldValue: Any?,
    val newValue: Any?
) : DebugEvent()
