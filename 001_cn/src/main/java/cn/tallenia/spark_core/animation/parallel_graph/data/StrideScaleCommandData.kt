package cn.tallenia.spark_core.animation.parallel_graph.data

/**
 * 统一步幅缩放指令。
 */
data class StrideScaleCommandData(
    val scope: String = "",
    val scale: Float = 1f,
    val mode: String = "manual",
    val source: String = "",
    val priority: Int = 0,
    val reason: String = ""
)
