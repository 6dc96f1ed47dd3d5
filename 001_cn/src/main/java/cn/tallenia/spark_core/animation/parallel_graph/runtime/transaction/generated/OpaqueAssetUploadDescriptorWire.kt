/*
 * Encodes a fixed 24-byte little-endian record and decodes it again: two unsigned 16-bit fields,
 * two signed 64-bit fields and an unsigned 32-bit field, with no padding. The init checks bound
 * the narrow fields, so the narrowing casts in encode keep every bit. Decode masks those fields
 * back to unsigned values, so the rebuilt object passes the same checks and equals the original.
 */
package cn.tallenia.spark_core.animation.parallel_graph.runtime.transaction.generated

import java.nio.ByteBuffer
import java.nio.ByteOrder

data class OpaqueAssetUploadDescriptorWire(
    val layoutVersion: Int,
    val flags: Int,
    val payloadOffset: Long,
    val payloadLength: Long,
    val reserved: Long,
) {
    init {
        // The range is the unsigned 16-bit span. toShort in encode turns 65535 into -1, and
        // decode's mask with 65535 turns it back into 65535.
        require(layoutVersion in 0..65535)
        require(flags in 0..65535)
        require(reserved in 0L..UINT32_MAX)
    }

    fun encodeLittleEndian(): ByteArray {
        val buffer = ByteBuffer.allocate(ENCODED_SIZE_BYTES).order(ByteOrder.LITTLE_ENDIAN)
        buffer.putShort(layoutVersion.toShort())
        buffer.putShort(flags.toShort())
        // payloadOffset and payloadLength have no range check, so any signed 64-bit value is
        // written and read back unchanged.
        buffer.putLong(payloadOffset)
        buffer.putLong(payloadLength)
        buffer.putInt(reserved.toInt())
        return buffer.array()
    }

    companion object {
        /**
         * The size is 2 + 2 + 8 + 8 + 4 bytes, in the order that encode writes them.
         */
        const val ENCODED_SIZE_BYTES = 24
        private const val UINT32_MAX = 4294967295L

        fun decodeLittleEndian(bytes: ByteArray): OpaqueAssetUploadDescriptorWire {
            require(bytes.size == ENCODED_SIZE_BYTES) { "invalid wire byte length ${bytes.size}" }
            val buffer = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
            val value = OpaqueAssetUploadDescriptorWire(
                layoutVersion = buffer.short.toInt() and 65535,
                flags = buffer.short.toInt() and 65535,
                payloadOffset = buffer.long,
                payloadLength = buffer.long,
                reserved = buffer.int.toLong() and UINT32_MAX,
            )
            check(!buffer.hasRemaining())
            return value
        }
    }
}
