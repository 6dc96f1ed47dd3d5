/*
 * Wraps one frame of debug data either as a live FrameDebugData object or as compressed bytes, so
 * a buffer can hold both kinds behind one type. Callers read frameId and timestamp without
 * unpacking and call decompress for the full frame. For a raw frame, decompress returns the stored
 * object itself.
 */
package cn.tallenia.spark_core.animation.parallel_graph.debug.buffer

import cn.tallenia.spark_core.animation.parallel_graph.debug.FrameDebugData

/**
 * 最小单位 ：一帧数据，可选择性是否压缩，概念只是为了方便处理
 */
sealed class FrameHolder {

    abstract val frameId: Long

    abstract val timestamp: Long

    abstract fun decompress(): FrameDebugData

    abstract val isCompressed: Boolean

    abstract val sizeBytes: Int

    /**
     * 未压缩帧
     */
    class RawFrame(
        val frame: FrameDebugData
    ) : FrameHolder() {

        override val frameId: Long
            get() = frame.frameId

        override val timestamp: Long
            get() = frame.timestamp

        override val isCompressed: Boolean = false

        override val sizeBytes: Int = 0 // TODO 应当存在运行时计算占内存大小的函数

        override fun decompress(): FrameDebugData = frame

    }

    /**
     * 压缩帧
     */
    class CompressedFrame(
        override val frameId: Long,
        override val timestamp: Long,
        private val compressedData: ByteArray,
        private val decompressor: (ByteArray) -> FrameDebugData
    ) : FrameHolder() {

        override val isCompressed: Boolean = true

        override val sizeBytes: Int = compressedData.size

        /**
         * Runs the decompressor on every call; the result is not cached.
         */
        override fun decompress(): FrameDebugData = decompressor(compressedData)

        /**
         * Two compressed frames are equal when their frameId matches, whatever their bytes.
         * RawFrame keeps identity equality, so a raw frame and a compressed frame are never equal.
         */
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is CompressedFrame) return false
            return frameId == other.frameId
        }

        override fun hashCode(): Int = frameId.hashCode()

    }

}
