/*
 * Keeps a bounded, insertion-ordered map of per-frame debug data keyed by frame ID, guarded by one
 * read-write lock. pushFrame and importFrames take the write lock, evict from the front of the map
 * at capacity and store frames raw. pushFrame may then pass the oldest IDs to compressOldFrames,
 * which swaps in compressed holders while still under that lock. Each query that returns frames
 * takes the read lock and calls decompress on every holder it returns.
 */
package cn.tallenia.spark_core.animation.parallel_graph.debug.buffer

import cn.tallenia.spark_core.animation.parallel_graph.debug.FrameDebugData
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import java.util.LinkedHashMap
import java.util.concurrent.locks.ReentrantReadWriteLock
import kotlin.concurrent.read
import kotlin.concurrent.write

/**
 * 调试数据缓冲区
 *
 * 线程安全的帧数据缓冲区，使用读写锁保护数据访问。
 * - 写入操作使用写锁（低频）
 * - 读取操作使用读锁（高频）
 * - 支持按需压缩旧帧数据
 *
 * 使用示例：
 * ```kotlin
 * val buffer = DebugDataBuffer(DebugBufferConfig(maxFrames = 150))
 *
 * // 写入帧数据
 * buffer.pushFrame(frameData)
 *
 * // 读取帧数据
 * val frame = buffer.getFrame(frameId)
 * val range = buffer.getFrameRange(startId, endId)
 * ```
 *
 * @property config 缓冲区配置
 */
class DebugDataBuffer(
    val config: DebugBufferConfig = DebugBufferConfig()
) {
    companion object {
        private val logger: Logger = LoggerFactory.getLogger(DebugDataBuffer::class.java)
    }
    
    // 按插入顺序存储帧数据，按帧ID索引；所有访问均由下方的读写锁保护
    private val frames = LinkedHashMap<Long, FrameHolder>(config.maxFrames, 0.75f, false)
    
    // 用于保证帧ID顺序和原子性操作的锁
    private val lock = ReentrantReadWriteLock()
    
    /**
     * 缓冲区中的帧数量
     */
    val size: Int get() = lock.read { frames.size }
    
    /**
     * 缓冲区最旧帧ID
     */
    val oldestFrameId: Long? get() = lock.read { frames.keys.firstOrNull() }
    
    /**
     * 缓冲区最新帧ID
     */
    val latestFrameId: Long? get() = lock.read { frames.keys.lastOrNull() }
    
    /**
     * 缓冲区是否为空
     */
    fun isEmpty(): Boolean = lock.read { frames.isEmpty() }
    
    /**
     * 写入新帧数据
     *
     * 如果超过最大容量，自动移除最旧的帧。
     * 如果启用压缩，会压缩旧帧。
     *
     * @param frame 帧调试数据
     */
    fun pushFrame(frame: FrameDebugData) {
        lock.write {
            // 检查容量
            while (frames.size >= config.maxFrames) {
                val oldestKey = frames.keys.firstOrNull() ?: break
                frames.remove(oldestKey)
            }
            
            // 添加新帧
            frames[frame.frameId] = FrameHolder.RawFrame(frame)
            
            // 检查是否需要压缩
            if (config.compressionEnabled && frames.size > config.compressionThreshold) {
                compressOldFrames()
            }
        }
    }
    
    /**
     * 压缩旧帧（调用方需持有写锁）
     */
    private fun compressOldFrames() {
        val threshold = config.compressionThreshold
        // Sorting by ID rather than by map order means the numerically oldest frames are
        // compressed, even if they were inserted out of order.
        val frameIds = frames.keys.toList().sorted()
        
        // 压缩最旧的一批帧
        val toCompressCount = frameIds.size - threshold
        if (toCompressCount <= 0) return

        val toCompressIds = frameIds.take(toCompressCount)
        
        toCompressIds.forEach { frameId: Long ->
            val holder = frames[frameId] ?: return@forEach
            if (!holder.isCompressed) {
                try {
                    val rawFrame = holder.decompress()
                    val compressed = FrameDebugDataSerializer.encodeCompressed(
                        rawFrame,
                        config.compressionLevel
                    )
                    // 替换为压缩持有者
                    frames[frameId] = FrameHolder.CompressedFrame(
                        rawFrame.frameId,
                        rawFrame.timestamp,
                        compressed
                    ) { bytes -> FrameDebugDataSerializer.decodeCompressed(bytes) }
                } catch (e: Exception) {
                    logger.warn("压缩帧 {} 失败", frameId, e)
                }
            }
        }
    }
    
    /**
     * 获取指定帧ID的数据
     *
     * @param frameId 帧ID
     * @return 帧调试数据，如果不存在则返回null
     */
    fun getFrame(frameId: Long): FrameDebugData? {
        return lock.read { frames[frameId]?.decompress() }
    }
    
    /**
     * 获取指定范围的帧数据
     *
     * @param fromId 起始帧ID（包含）
     * @param toId 结束帧ID（包含）
     * @return 帧数据列表
     */
    fun getFrameRange(fromId: Long, toId: Long): List<FrameDebugData> {
        // 使用读锁确保读取时尺寸稳定
        return lock.read {
            // Every entry is scanned. An inverted range, such as fromId 10 and toId 5, matches
            // nothing and yields an empty list.
            frames.entries.filter { it.key in fromId..toId }
                .map { it.value.decompress() }
                .sortedBy { it.frameId }
        }
    }
    
    /**
     * 获取指定时间范围的帧数据
     *
     * @param fromMs 起始时间戳（毫秒）
     * @param toMs 结束时间戳（毫秒）
     * @return 帧数据列表
     */
    fun getFramesByTimeRange(fromMs: Long, toMs: Long): List<FrameDebugData> {
        return lock.read {
            // The filter reads the timestamp kept on the holder itself, so only frames inside the
            // window are decompressed.
            frames.values
                .filter { it.timestamp in fromMs..toMs }
                .map { it.decompress() }
                .sortedBy { it.timestamp }
        }
    }
    
    /**
     * 获取最近的N帧数据
     *
     * @param count 帧数量
     * @return 帧数据列表（按时间倒序）
     */
    fun getLatestFrames(count: Int): List<FrameDebugData> {
        return lock.read {
            // takeLast works on insertion order, and reversing puts the most recently inserted
            // frame first. A count above the size returns all frames, and a negative count throws
            // IllegalArgumentException.
            frames.entries.toList()
                .takeLast(count)
                .map { it.value.decompress() }
                .reversed()
        }
    }
    
    /**
     * 获取所有帧数据
     */
    fun getAllFrames(): List<FrameDebugData> {
        return lock.read {
            frames.values.map { it.decompress() }
        }
    }
    
    /**
     * 清空缓冲区
     */
    fun clear() {
        lock.write {
            frames.clear()
        }
    }
    
    /**
     * 检查是否包含指定帧
     */
    fun containsFrame(frameId: Long): Boolean {
        return lock.read { frames.containsKey(frameId) }
    }
    
    /**
     * 获取帧范围
     */
    fun getFrameIdRange(): Pair<Long, Long>? {
        return lock.read {
            // Both ends come from insertion order under one read lock, so the pair holds the first
            // and last inserted IDs. These match the minimum and maximum only when frames arrive
            // in ascending order.
            frames.keys.firstOrNull()?.let { oldest ->
                frames.keys.lastOrNull()?.let { latest -> oldest to latest }
            }
        }
    }
    
    /**
     * 导出所有帧数据
     */
    fun exportFrames(): List<FrameDebugData> {
        return lock.read {
            frames.values.map { it.decompress() }
        }
    }
    
    /**
     * 导入帧数据
     *
     * @param frameList 帧数据列表
     * @param clearExisting 是否清空现有数据
     */
    fun importFrames(frameList: List<FrameDebugData>, clearExisting: Boolean = true) {
        lock.write {
            if (clearExisting) {
                frames.clear()
            }
            
            // Sorting by ID before inserting makes eviction during import drop the lowest IDs
            // first. With clearExisting false, the imported frames land after the existing ones in
            // map order.
            frameList.sortedBy { it.frameId }.forEach { frame ->
                // 检查容量
                while (frames.size >= config.maxFrames) {
                    val oldestKey = frames.keys.firstOrNull() ?: break
                    frames.remove(oldestKey)
                }
                frames[frame.frameId] = FrameHolder.RawFrame(frame)
            }
        }
        
        // The logged count is the input size, not how many frames survived eviction.
        logger.info("导入 {} 帧数据", frameList.size)
    }
    
    /**
     * 获取压缩统计信息
     */
    fun getCompressionStats(): CompressionStats {
        return lock.read {
            var compressedCount = 0
            var uncompressedCount = 0
            var totalCompressedBytes = 0L
            
            // sizeBytes is summed only for compressed holders, so raw frames add nothing to
            // totalCompressedBytes.
            frames.values.forEach { holder ->
                if (holder.isCompressed) {
                    compressedCount++
                    totalCompressedBytes += holder.sizeBytes
                } else {
                    uncompressedCount++
                }
            }
            
            CompressionStats(compressedCount, uncompressedCount, totalCompressedBytes)
        }
    }
}
