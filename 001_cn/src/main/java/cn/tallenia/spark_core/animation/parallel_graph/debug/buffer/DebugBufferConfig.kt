package cn.tallenia.spark_core.animation.parallel_graph.debug.buffer

/**
 * 缓冲区配置
 *
 * @property maxFrames 最大缓存帧数
 * @property compressionEnabled 是否启用压缩
 * @property compressionThreshold 压缩阈值
 * @property compressionLevel 压缩级别
 */
data class DebugBufferConfig(
    val maxFrames: Int = 300,
    val compressionEnabled: Boolean = false,
    val compressionThreshold: Int = 100,
    val compressionLevel: Int = 6
)
