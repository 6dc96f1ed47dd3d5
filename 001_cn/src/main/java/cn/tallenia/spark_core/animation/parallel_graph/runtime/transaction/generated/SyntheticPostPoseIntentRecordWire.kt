/*
 * Serializes a 32-byte little-endian record holding an emission ordinal, a 16-bit effect kind, a
 * reserved 16-bit field and three signed 64-bit values, and parses it back. init bounds the narrow
 * fields so the encoding casts keep every bit. Decoding masks the same widths back to unsigned
 * before init checks them again.
 */
package cn.tallenia.spark_core.animation.parallel_graph.runtime.transaction.generated

import java.nio.ByteBuffer
import java.nio.ByteOrder

data class SyntheticPostPoseIntentRecordWire(
    val emissionOrdinal: Long,
    val effectKind: Int,
    val reservedU16: Int,
    val effectScope: Long,
    val payloadOffset: Long,
    val payloadLength: Long,
) {
    /**
     * effectScope and the payload fields are written as full i64 values, so they need no range
     * check.
     */
    init {
        require(emissionOrdinal in 0..UINT32_MAX)
        require(effectKind in 0..UShort.MAX_VALUE.toInt())
        require(reservedU16 in 0..UShort.MAX_VALUE.toInt())
    }

    // Layout: u32 emissionOrdinal, u16 effectKind, u16 reserved, then three i64 fields.
    fun encodeLittleEndian(): ByteArray {
        val buffer = ByteBuffer.allocate(ENCODED_SIZE_BYTES).order(ByteOrder.LITTLE_ENDIAN)
        buffer.putInt(emissionOrdinal.toInt())
        buffer.putShort(effectKind.toShort())
        buffer.putShort(reservedU16.toShort())
        buffer.putLong(effectScope)
        buffer.putLong(payloadOffset)
        buffer.putLong(payloadLength)
        return buffer.array()
    }

    companion object {
        /**
         * The header takes 4+2+2 = 8 bytes, and the three longs add 24, for a total of 32.
         */
        const val ENCODED_SIZE_BYTES: Int = 32
        private const val UINT32_MAX: Long = 0xffff_ffffL

        fun decodeLittleEndian(bytes: ByteArray): SyntheticPostPoseIntentRecordWire {
            require(bytes.size == ENCODED_SIZE_BYTES) { "invalid wire byte length ${bytes.size}" }
            val buffer = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
            // A short read as -1 (0xFFFF) becomes effectKind 65535 after masking.
            val wire = SyntheticPostPoseIntentRecordWire(
                emissionOrdinal = buffer.int.toLong() and UINT32_MAX,
                effectKind = buffer.short.toInt() and 0xffff,
                reservedU16 = buffer.short.toInt() and 0xffff,
                effectScope = buffer.long,
                payloadOffset = buffer.long,
                payloadLength = buffer.long,
            )
            // This fails if the field reads stop filling exactly ENCODED_SIZE_BYTES.
            check(!buffer.hasRemaining())
            return wire
        }
    }
}
