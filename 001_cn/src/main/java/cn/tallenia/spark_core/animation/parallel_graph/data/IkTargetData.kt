package cn.tallenia.spark_core.animation.parallel_graph.data

/**
 * 一条 IK 目标。
 */
data class IkTargetData(
    val side: String = "",
    val target: TransformData = TransformData(),
    val alpha: Float = 1.0f,
    val source: String = "",
    val priority: Int = 0
)
