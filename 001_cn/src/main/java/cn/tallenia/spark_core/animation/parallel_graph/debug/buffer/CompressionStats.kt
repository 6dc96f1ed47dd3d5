package cn.tallenia.spark_core.animation.parallel_graph.debug.buffer

/**
 * 压缩统计信息
 */
data class CompressionStats(
    val compressedFrames: Int,
    val uncompressedFrames: Int,
    val totalCompressedBytes: Long
)
