/*
 * Packs one fixed 40-byte little-endian record into bytes and reads it back. init keeps the narrow
 * fields within their unsigned ranges, encodeLittleEndian writes the fields in declaration order,
 * and decodeLittleEndian reads them in that same order. Each narrow read is masked back to its
 * unsigned value, so a round trip returns equal fields.
 */
package cn.tallenia.spark_core.animation.parallel_graph.runtime.transaction.generated

import java.nio.ByteBuffer
import java.nio.ByteOrder

data class SyntheticParameterIntentRecordWire(
    val writeOrdinal: Long,
    val paramSlotId: Long,
    val authority: Int,
    val visibility: Int,
    val reservedU16: Int,
    val reservedU32: Long,
    val generation: Long,
    val payloadOffset: Long,
    val payloadLength: Long,
) {
    init {
        // These bounds keep the later toInt, toByte and toShort casts lossless; for example,
        // writeOrdinal 0xFFFF_FFFF is written as int -1 and decoded back to 4294967295 by the
        // mask.
        require(writeOrdinal in 0..UINT32_MAX)
        require(paramSlotId in 0..UINT32_MAX)
        require(authority in 0..UByte.MAX_VALUE.toInt())
        require(visibility in 0..UByte.MAX_VALUE.toInt())
        require(reservedU16 in 0..UShort.MAX_VALUE.toInt())
        require(reservedU32 in 0..UINT32_MAX)
    }

    // Layout: u32 writeOrdinal, u32 paramSlotId, u8 authority, u8 visibility, u16, u32, then three i64 fields.
    fun encodeLittleEndian(): ByteArray {
        val buffer = ByteBuffer.allocate(ENCODED_SIZE_BYTES).order(ByteOrder.LITTLE_ENDIAN)
        buffer.putInt(writeOrdinal.toInt())
        buffer.putInt(paramSlotId.toInt())
        buffer.put(authority.toByte())
        buffer.put(visibility.toByte())
        buffer.putShort(reservedU16.toShort())
        buffer.putInt(reservedU32.toInt())
        // The three trailing longs carry no bounds check, so any signed value, negatives included,
        // is written as-is.
        buffer.putLong(generation)
        buffer.putLong(payloadOffset)
        buffer.putLong(payloadLength)
        return buffer.array()
    }

    companion object {
        /**
         * The narrow fields take 4+4+1+1+2+4 = 16 bytes, and the three longs add 3×8 = 24, for a
         * total of 40.
         */
        const val ENCODED_SIZE_BYTES: Int = 40
        private const val UINT32_MAX: Long = 0xffff_ffffL

        fun decodeLittleEndian(bytes: ByteArray): SyntheticParameterIntentRecordWire {
            require(bytes.size == ENCODED_SIZE_BYTES) { "invalid wire byte length ${bytes.size}" }
            val buffer = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
            // Masking each signed read undoes sign extension, so byte 0xFF becomes authority 255
            // rather than -1 and then passes the range checks in init.
            val wire = SyntheticParameterIntentRecordWire(
                writeOrdinal = buffer.int.toLong() and UINT32_MAX,
                paramSlotId = buffer.int.toLong() and UINT32_MAX,
                authority = buffer.get().toInt() and 0xff,
                visibility = buffer.get().toInt() and 0xff,
                reservedU16 = buffer.short.toInt() and 0xffff,
                reservedU32 = buffer.int.toLong() and UINT32_MAX,
                generation = buffer.long,
                payloadOffset = buffer.long,
                payloadLength = buffer.long,
            )
            // This fails if the field reads and ENCODED_SIZE_BYTES ever disagree about the total
            // length.
            check(!buffer.hasRemaining())
            return wire
        }
    }
}
