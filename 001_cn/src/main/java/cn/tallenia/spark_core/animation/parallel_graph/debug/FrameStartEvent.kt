package cn.tallenia.spark_core.animation.parallel_graph.debug

/**
 * 帧开始事件
 */
data class FrameStartEvent(
    override val timestamp: Long,
    override val graphId: String,
    override val entityId: Int,
    val frameId: Long
) : DebugEvent()
