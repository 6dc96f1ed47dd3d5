package cn.tallenia.spark_core.animation.parallel_graph.debug

/**
 * 转换快照
 */
data class TransitionSnapshot(
    val fromStateId: String,
    val toStateId: String,
    val alpha: Float,
    val logicType: String,
    val blendMode: String? = null
)
