package cn.tallenia.spark_core.animation.parallel_graph.runtime.transaction.generated

import java.nio.ByteBuffer
import java.nio.ByteOrder

/* THIS FILE IS GENERATED. DO NOT EDIT BY HAND. */
@Suppress("RedundantVisibilityModifier", "EnumEntryName", "CanBeParameter", "MemberVisibilityCanBePrivate")
public data class ErrorDrainHeaderWire(
    public val layoutVersion: Int,
    public val flags: Int,
    public val recordCount: Long,
    public val droppedRangeCount: Long,
    public val reserved: Long,
    public val oldestAvailableSequence: Long,
    public val latestSequence: Long,
    public val ackedThrough: Long,
    public val recordsOffset: Long,
    public val recordStride: Long,
    public val droppedRangesOffset: Long,
    public val droppedRangeStride: Long,
) {
    init {
        require(layoutVersion in 0..65535)
        require(flags in 0..65535)
        require(recordCount in 0L..UINT32_MAX)
        require(droppedRangeCount in 0L..UINT32_MAX)
        require(reserved in 0L..UINT32_MAX)
    }

    public fun encodeLittleEndian(): ByteArray {
        val buffer = ByteBuffer.allocate(ENCODED_SIZE_BYTES).order(ByteOrder.LITTLE_ENDIAN)
        buffer.putShort(layoutVersion.toShort())
        buffer.putShort(flags.toShort())
        buffer.putInt(recordCount.toInt())
        buffer.putInt(droppedRangeCount.toInt())
        buffer.putInt(reserved.toInt())
        buffer.putLong(oldestAvailableSequence)
        buffer.putLong(latestSequence)
        buffer.putLong(ackedThrough)
        buffer.putLong(recordsOffset)
        buffer.putLong(recordStride)
        buffer.putLong(droppedRangesOffset)
        buffer.putLong(droppedRangeStride)
        return buffer.array()
    }

    public companion object {
        public const val ENCODED_SIZE_BYTES: Int = 72
        private const val UINT32_MAX: Long = 4294967295L

        public fun decodeLittleEndian(bytes: ByteArray): ErrorDrainHeaderWire {
            require(bytes.size == ENCODED_SIZE_BYTES) { "invalid wire byte length ${bytes.size}" }
            val buffer = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
            val wire = ErrorDrainHeaderWire(
                layoutVersion = buffer.short.toInt() and 0xffff,
                flags = buffer.short.toInt() and 0xffff,
                recordCount = buffer.int.toLong() and 0xffff_ffffL,
                droppedRangeCount = buffer.int.toLong() and 0xffff_ffffL,
                reserved = buffer.int.toLong() and 0xffff_ffffL,
                oldestAvailableSequence = buffer.long,
                latestSequence = buffer.long,
                ackedThrough = buffer.long,
                recordsOffset = buffer.long,
                recordStride = buffer.long,
                droppedRangesOffset = buffer.long,
                droppedRangeStride = buffer.long,
            )
            check(!buffer.hasRemaining())
            return wire
        }
    }
}
