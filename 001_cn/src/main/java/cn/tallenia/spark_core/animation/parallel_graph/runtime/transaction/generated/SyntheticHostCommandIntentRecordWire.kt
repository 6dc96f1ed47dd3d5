/*
 * Packs one unsigned 32-bit ordinal, two unsigned 16-bit fields and four signed 64-bit values into
 * a fixed 40-byte little-endian layout, and decodeLittleEndian reads them back in the same field
 * order.
 */
package cn.tallenia.spark_core.animation.parallel_graph.runtime.transaction.generated

import java.nio.ByteBuffer
import java.nio.ByteOrder

data class SyntheticHostCommandIntentRecordWire(
    val emissionOrdinal: Long,
    val commandKind: Int,
    val reservedU16: Int,
    val sourceTraceOrdinal: Long,
    val effectScope: Long,
    val payloadOffset: Long,
    val payloadLength: Long,
) {
    /**
     * These ranges let the narrowing casts in encodeLittleEndian drop only sign bits, so decoding
     * an encoding gives equal values; for example, emissionOrdinal 0xffffffff is written as int -1
     * and masked back to 4294967295.
     */
    init {
        require(emissionOrdinal in 0..UINT32_MAX)
        require(commandKind in 0..0xffff)
        require(reservedU16 in 0..0xffff)
    }

    fun encodeLittleEndian(): ByteArray {
        val buffer = ByteBuffer.allocate(ENCODED_SIZE_BYTES).order(ByteOrder.LITTLE_ENDIAN)
        buffer.putInt(emissionOrdinal.toInt())
        buffer.putShort(commandKind.toShort())
        buffer.putShort(reservedU16.toShort())
        buffer.putLong(sourceTraceOrdinal)
        buffer.putLong(effectScope)
        buffer.putLong(payloadOffset)
        buffer.putLong(payloadLength)
        return buffer.array()
    }

    companion object {
        /**
         * One 4-byte int, two 2-byte shorts and four 8-byte longs: 4 + 2 + 2 + 32 = 40.
         */
        const val ENCODED_SIZE_BYTES = 40
        private const val UINT32_MAX = 0xffff_ffffL

        fun decodeLittleEndian(bytes: ByteArray): SyntheticHostCommandIntentRecordWire {
            require(bytes.size == ENCODED_SIZE_BYTES) {
                "invalid wire byte length ${bytes.size}"
            }
            val buffer = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
            val value = SyntheticHostCommandIntentRecordWire(
                emissionOrdinal = buffer.int.toLong() and 0xffff_ffffL,
                commandKind = buffer.short.toInt() and 0xffff,
                reservedU16 = buffer.short.toInt() and 0xffff,
                sourceTraceOrdinal = buffer.long,
                effectScope = buffer.long,
                payloadOffset = buffer.long,
                payloadLength = buffer.long,
            )
            // The seven reads use exactly the 40 bytes that the length check required.
            check(!buffer.hasRemaining())
            return value
        }
    }
}
