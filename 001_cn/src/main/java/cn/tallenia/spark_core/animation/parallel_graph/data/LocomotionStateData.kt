package cn.tallenia.spark_core.animation.parallel_graph.data

/**
 * 运动状态投影。
 */
data class LocomotionStateData(
    val active: Boolean = false,
    val phase: String = "",
    val progress: Float = 0f,
    val path: PathData? = null,
    val reason: String = "",
    val source: String = "",
    val metadata: Map<String, Any?> = emptyMap()
)
