/*
 * Converts a cancel result record to and from a fixed 16-byte little-endian layout: an 8-byte
 * handle, an unsigned 32-bit generation, then two unsigned 16-bit fields for status and reserved.
 * Range checks in init make the narrowing casts in encoding lossless, and decoding masks each
 * narrow field back to its unsigned value, so decoding an encoded record gives an equal one.
 */
package cn.tallenia.spark_core.animation.parallel_graph.runtime.transaction.generated

import java.nio.ByteBuffer
import java.nio.ByteOrder

data class SyntheticCancelResultRecordWire(
    val continuationHandle: Long,
    val continuationGeneration: Long,
    val status: Int,
    val reserved: Int
) {
    init {
    require(continuationGeneration in 0..UINT32_MAX)
    // Status is written as a Short, so it must fit in 16 bits: 65535 is stored as Short -1 and
    // decoded back to 65535 through the 0xffff mask.
    require(status in 0..0xffff)
    require(reserved in 0..0xffff)
    }

    fun encodeLittleEndian(): ByteArray {
        val buffer = ByteBuffer
            .allocate(ENCODED_SIZE_BYTES)
            .order(ByteOrder.LITTLE_ENDIAN)
        buffer.putLong(continuationHandle)
        buffer.putInt(continuationGeneration.toInt())
        buffer.putShort(status.toShort())
        buffer.putShort(reserved.toShort())
        return buffer.array()
    }

    companion object {
        const val ENCODED_SIZE_BYTES: Int = 16
        private const val UINT32_MAX: Long = 0xffff_ffffL

        fun decodeLittleEndian(bytes: ByteArray): SyntheticCancelResultRecordWire {
            require(bytes.size == ENCODED_SIZE_BYTES) {
                "invalid wire byte length ${bytes.size}"
            }
            val buffer = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
            // 32-bit and 16-bit fields are read back as unsigned values
            val wire = SyntheticCancelResultRecordWire(
                continuationHandle = buffer.getLong(),
                continuationGeneration = buffer.getInt().toLong() and 0xffff_ffffL,
                status = buffer.getShort().toInt() and 0xffff,
                reserved = buffer.getShort().toInt() and 0xffff
            )
            check(!buffer.hasRemaining())
            return wire
        }
    }
}
