package cn.tallenia.spark_core.animation.parallel_graph.debug.buffer

/**
 * 缓冲区统计信息
 *
 * @property totalFrames 总帧数
 * @property compressedFrames 压缩帧数
 * @property uncompressedFrames 未压缩帧数
 * @property totalCompressedBytes 总压缩字节数
 * @property oldestFrameId 最早帧ID
 * @property latestFrameId 最新帧ID
 * @property compressionEnabled 压缩是否启用
 */
data class BufferStats(
    val totalFrames: Int,
    val compressedFrames: Int,
    val uncompressedFrames: Int,
    val totalCompressedBytes: Long,
    val oldestFrameId: Long?,
    val latestFrameId: Long?,
    val compressionEnabled: Boolean
)
