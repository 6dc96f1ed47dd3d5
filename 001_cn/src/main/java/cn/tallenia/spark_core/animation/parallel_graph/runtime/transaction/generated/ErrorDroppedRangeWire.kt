/*
 * Converts a range of three 64-bit values to and from a fixed 24-byte little-endian record.
 * Encoding writes firstSequence, lastSequence and count in that order, and decoding reads them
 * back in the same order after rejecting any array that is not exactly 24 bytes.
 */
package cn.tallenia.spark_core.animation.parallel_graph.runtime.transaction.generated

import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * 固定字节布局类型：`ErrorDroppedRangeWire`。
 */
data class ErrorDroppedRangeWire(
    val firstSequence: Long,
    val lastSequence: Long,
    val count: Long,
) {
    /**
     * Each putLong advances 8 bytes, so three writes fill the 24-byte buffer exactly and its
     * backing array is returned whole.
     */
    fun encodeLittleEndian(): ByteArray {
        val buffer = ByteBuffer.allocate(ENCODED_SIZE_BYTES).order(ByteOrder.LITTLE_ENDIAN)
        buffer.putLong(firstSequence)
        buffer.putLong(lastSequence)
        buffer.putLong(count)
        return buffer.array()
    }

    companion object {
        const val ENCODED_SIZE_BYTES: Int = 24

        fun decodeLittleEndian(bytes: ByteArray): ErrorDroppedRangeWire {
            require(bytes.size == ENCODED_SIZE_BYTES) {
                "invalid wire byte length ${bytes.size}"
            }
            val buffer = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
            val value = ErrorDroppedRangeWire(
                firstSequence = buffer.long,
                lastSequence = buffer.long,
                count = buffer.long,
            )
            check(!buffer.hasRemaining())
            return value
        }

        private const val UINT32_MAX: Long = 0xFFFF_FFFFL
    }
}
