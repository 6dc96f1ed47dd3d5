package cn.tallenia.spark_core.animation.parallel_graph.debug

/**
 * 帧完成事件（包含完整帧数据）
 */
data class FrameCompleteEvent(
    override val timestamp: Long,
    override val graphId: String,
    override val entityId: Int,
    val frameData: FrameDebugData
) : DebugEvent()
