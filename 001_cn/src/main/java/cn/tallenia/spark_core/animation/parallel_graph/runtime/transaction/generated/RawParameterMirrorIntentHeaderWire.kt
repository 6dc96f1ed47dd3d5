/*
 * Serializes a parameter-mirror header into a 26-byte little-endian layout and parses it back: two
 * unsigned 32-bit ids, two unsigned bytes, then the generation and payload length as signed 64-bit
 * values. Because of the init bounds, the narrowing casts in encode keep every bit. Decode masks
 * each narrow field, so the rebuilt object passes the same checks.
 */
package cn.tallenia.spark_core.animation.parallel_graph.runtime.transaction.generated

import java.nio.ByteBuffer
import java.nio.ByteOrder

data class RawParameterMirrorIntentHeaderWire(
    val writeOrdinal: Long,
    val paramSlotId: Long,
    val authority: Int,
    val visibility: Int,
    val generation: Long,
    val payloadLen: Long,
) {
    init {
        require(writeOrdinal in 0L..UINT32_MAX)
        require(paramSlotId in 0L..UINT32_MAX)
        require(authority in 0..255)
        require(visibility in 0..255)
    }

    fun encodeLittleEndian(): ByteArray {
        val buffer = ByteBuffer.allocate(ENCODED_SIZE_BYTES).order(ByteOrder.LITTLE_ENDIAN)
        buffer.putInt(writeOrdinal.toInt())
        buffer.putInt(paramSlotId.toInt())
        // toByte keeps the low 8 bits, so an authority of 200 is stored as the byte -56, and
        // decode's "and 255" returns 200.
        buffer.put(authority.toByte())
        buffer.put(visibility.toByte())
        buffer.putLong(generation)
        buffer.putLong(payloadLen)
        return buffer.array()
    }

    companion object {
        /**
         * The size is 4 + 4 + 1 + 1 + 8 + 8 bytes.
         */
        const val ENCODED_SIZE_BYTES = 26
        private const val UINT32_MAX = 4294967295L

        fun decodeLittleEndian(bytes: ByteArray): RawParameterMirrorIntentHeaderWire {
            require(bytes.size == ENCODED_SIZE_BYTES) { "invalid wire byte length ${bytes.size}" }
            val buffer = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
            val value = RawParameterMirrorIntentHeaderWire(
                writeOrdinal = buffer.int.toLong() and UINT32_MAX,
                paramSlotId = buffer.int.toLong() and UINT32_MAX,
                authority = buffer.get().toInt() and 255,
                visibility = buffer.get().toInt() and 255,
                generation = buffer.long,
                payloadLen = buffer.long,
            )
            // Confirms that the reads consumed exactly the 26 bytes that the size check admitted.
            check(!buffer.hasRemaining())
            return value
        }
    }
}
