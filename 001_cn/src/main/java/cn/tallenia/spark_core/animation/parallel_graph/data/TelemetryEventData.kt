package cn.tallenia.spark_core.animation.parallel_graph.data

/**
 * 遥测调试事件载荷。
 */
data class TelemetryEventData(
    val stage: String = "",
    val reason: String = "",
    val values: Map<String, Any?> = emptyMap(),
    val throttleKey: String = "",
    val lifetimeSeconds: Float = 0.0f,
    val source: String = ""
)
