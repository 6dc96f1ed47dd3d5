/*
 * Holds one fixed 56-byte step record and converts it to and from little-endian bytes, using the
 * same scheme as the resume record. The constructor bounds the 32-bit, 8-bit and 16-bit fields so
 * that narrowing them on encode keeps every bit. The decoder reads the fields back as unsigned
 * values in the same order and checks that the input length matches exactly.
 */
package cn.tallenia.spark_core.animation.parallel_graph.runtime.transaction.generated

import java.nio.ByteBuffer
import java.nio.ByteOrder

data class SyntheticStepRecordWire(
    val tokenOffset: Long,
    val programEnvelopeOffset: Long,
    val programEnvelopeLength: Long,
    val inputPayloadHashOffset: Long,
    val deltaTimeBits: Long,
    val animationDeltaTimeBits: Long,
    val lifecycleGeneration: Long,
    val updateMode: Int,
    val flags: Int,
    val reservedU16: Int,
    val reservedU32: Long,
) {
    /**
     * The six narrow fields must fit their unsigned widths. The four offset or length Longs and
     * lifecycleGeneration are written whole, so they are not range-checked.
     */
    init {
        require(deltaTimeBits in 0..UINT32_MAX)
        require(animationDeltaTimeBits in 0..UINT32_MAX)
        require(updateMode in 0..UByte.MAX_VALUE.toInt())
        require(flags in 0..UByte.MAX_VALUE.toInt())
        require(reservedU16 in 0..UShort.MAX_VALUE.toInt())
        require(reservedU32 in 0..UINT32_MAX)
    }

    /**
     * Layout: four 8-byte fields (32), two 4-byte fields (40), one 8-byte field (48), then 1+1+2+4
     * bytes, which reaches 56 and fills the buffer exactly.
     */
    fun encodeLittleEndian(): ByteArray = ByteBuffer.allocate(ENCODED_SIZE_BYTES)
        .order(ByteOrder.LITTLE_ENDIAN)
        .putLong(tokenOffset)
        .putLong(programEnvelopeOffset)
        .putLong(programEnvelopeLength)
        .putLong(inputPayloadHashOffset)
        .putInt(deltaTimeBits.toInt())
        .putInt(animationDeltaTimeBits.toInt())
        .putLong(lifecycleGeneration)
        .put(updateMode.toByte())
        .put(flags.toByte())
        .putShort(reservedU16.toShort())
        .putInt(reservedU32.toInt())
        .array()

    companion object {
        // Must equal the sum of the field widths written by encodeLittleEndian, or the buffer
        // would overflow or be left with unwritten bytes.
        const val ENCODED_SIZE_BYTES: Int = 56
        private const val UINT32_MAX: Long = 0xFFFF_FFFFL

        // The four-byte reads are widened with toUInt, so a stored 0x80000000 decodes as
        // 2147483648, not a negative number. hasRemaining confirms that all 56 bytes were read.
        fun decodeLittleEndian(bytes: ByteArray): SyntheticStepRecordWire {
            require(bytes.size == ENCODED_SIZE_BYTES) { "invalid wire byte length ${bytes.size}" }
            val buffer = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
            return SyntheticStepRecordWire(
                tokenOffset = buffer.long,
                programEnvelopeOffset = buffer.long,
                programEnvelopeLength = buffer.long,
                inputPayloadHashOffset = buffer.long,
                deltaTimeBits = buffer.int.toUInt().toLong(),
                animationDeltaTimeBits = buffer.int.toUInt().toLong(),
                lifecycleGeneration = buffer.long,
                updateMode = buffer.get().toUByte().toInt(),
                flags = buffer.get().toUByte().toInt(),
                reservedU16 = buffer.short.toUShort().toInt(),
                reservedU32 = buffer.int.toUInt().toLong(),
            ).also { check(!buffer.hasRemaining()) }
        }
    }
}
