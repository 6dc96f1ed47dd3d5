/*
 * Converts a cancel record to and from a fixed 16-byte little-endian layout: an 8-byte handle
 * followed by two unsigned 32-bit fields, generation then reserved. The init block bounds the
 * 32-bit fields so encoding truncates nothing, and decoding masks them back to unsigned, so a
 * round trip yields an equal record.
 */
package cn.tallenia.spark_core.animation.parallel_graph.runtime.transaction.generated

import java.nio.ByteBuffer
import java.nio.ByteOrder

data class SyntheticCancelRecordWire(
    val continuationHandle: Long,
    val continuationGeneration: Long,
    val reserved: Long
) {
    init {
    // The range check lets toInt keep all 32 bits: 4294967295 is written as Int -1, bytes FF FF FF
    // FF, and decoded back to 4294967295.
    require(continuationGeneration in 0..UINT32_MAX)
    require(reserved in 0..UINT32_MAX)
    }

    fun encodeLittleEndian(): ByteArray {
        val buffer = ByteBuffer
            .allocate(ENCODED_SIZE_BYTES)
            .order(ByteOrder.LITTLE_ENDIAN)
        buffer.putLong(continuationHandle)
        buffer.putInt(continuationGeneration.toInt())
        buffer.putInt(reserved.toInt())
        return buffer.array()
    }

    companion object {
        const val ENCODED_SIZE_BYTES: Int = 16
        private const val UINT32_MAX: Long = 0xffff_ffffL

        fun decodeLittleEndian(bytes: ByteArray): SyntheticCancelRecordWire {
            require(bytes.size == ENCODED_SIZE_BYTES) {
                "invalid wire byte length ${bytes.size}"
            }
            val buffer = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
            // 32-bit fields are read back as unsigned values
            val wire = SyntheticCancelRecordWire(
                continuationHandle = buffer.getLong(),
                continuationGeneration = buffer.getInt().toLong() and 0xffff_ffffL,
                reserved = buffer.getInt().toLong() and 0xffff_ffffL
            )
            // Confirms the three reads consumed exactly the 16 bytes.
            check(!buffer.hasRemaining())
            return wire
        }
    }
}
