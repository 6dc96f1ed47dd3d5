/*
 * Builds a snapshot and a stats summary from a DebugDataBuffer using only its public reads. Each
 * of those reads takes the buffer's read lock separately, so a push between them can make the
 * counts and frame IDs disagree with the exported frames.
 */
@file:JvmName("DebugDataBufferKt")

package cn.tallenia.spark_core.animation.parallel_graph.debug.buffer

/**
 * 从缓冲区创建快照
 *
 * @param graphId 图ID
 * @param entityId 实体ID
 * @return 缓冲区快照
 */
fun DebugDataBuffer.createSnapshot(
    graphId: String,
    entityId: Int
): BufferSnapshot {
    val frames = exportFrames()
    return BufferSnapshot(
        graphId = graphId,
        entityId = entityId,
        frameCount = frames.size,
        oldestFrameId = oldestFrameId,
        latestFrameId = latestFrameId,
        exportTimestamp = System.currentTimeMillis(),
        frames = frames
    )
}

/**
 * 获取缓冲区统计信息
 */
fun DebugDataBuffer.getStats(): BufferStats {
    // The compression counts come from one locked pass, while totalFrames reads size under a
    // separate lock.
    val compression = getCompressionStats()
    return BufferStats(
        totalFrames = size,
        compressedFrames = compression.compressedFrames,
        uncompressedFrames = compression.uncompressedFrames,
        totalCompressedBytes = compression.totalCompressedBytes,
        oldestFrameId = oldestFrameId,
        latestFrameId = latestFrameId,
        compressionEnabled = config.compressionEnabled
    )
}
