package cn.tallenia.spark_core.animation.parallel_graph.debug.buffer

import cn.tallenia.spark_core.animation.parallel_graph.debug.FrameDebugData

/**
 * 调试数据缓冲区快照（用于导出）
 *
 * @property graphId 图ID
 * @property entityId 实体ID
 * @property frameCount 帧数量
 * @property oldestFrameId 最早帧ID
 * @property latestFrameId 最新帧ID
 * @property exportTimestamp 导出时间戳
 * @property frames 帧数据列表
 */
data class BufferSnapshot(
    val graphId: String,
    val entityId: Int,
    val frameCount: Int,
    val oldestFrameId: Long?,
    val latestFrameId: Long?,
    val exportTimestamp: Long,
    val frames: List<FrameDebugData>
)
