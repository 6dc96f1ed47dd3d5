/*
 * Converts a command header to and from a 30-byte little-endian layout: a 4-byte unsigned ordinal,
 * an 8-byte trace ordinal, a 2-byte unsigned kind, then two 8-byte fields, packed without padding.
 * Only the ordinal and the kind are bounded. The three long fields accept any signed value and are
 * stored as they are.
 */
package cn.tallenia.spark_core.animation.parallel_graph.runtime.transaction.generated

import java.nio.ByteBuffer
import java.nio.ByteOrder

data class RawHostCommandIntentHeaderWire(
    val emissionOrdinal: Long,
    val sourceTraceOrdinal: Long,
    val commandKind: Int,
    val effectScope: Long,
    val payloadLen: Long,
) {
    init {
        require(emissionOrdinal in 0L..UINT32_MAX)
        require(commandKind in 0..65535)
    }

    fun encodeLittleEndian(): ByteArray {
        val buffer = ByteBuffer.allocate(ENCODED_SIZE_BYTES).order(ByteOrder.LITTLE_ENDIAN)
        // This writes the low 32 bits. An ordinal of 4294967295 becomes the int -1 here, and
        // decode's mask brings it back to 4294967295.
        buffer.putInt(emissionOrdinal.toInt())
        buffer.putLong(sourceTraceOrdinal)
        buffer.putShort(commandKind.toShort())
        buffer.putLong(effectScope)
        buffer.putLong(payloadLen)
        return buffer.array()
    }

    companion object {
        /**
         * The size is 4 + 8 + 2 + 8 + 8 bytes. If a field's order or width changes, this constant
         * and both methods must change together.
         */
        const val ENCODED_SIZE_BYTES = 30
        private const val UINT32_MAX = 4294967295L

        fun decodeLittleEndian(bytes: ByteArray): RawHostCommandIntentHeaderWire {
            require(bytes.size == ENCODED_SIZE_BYTES) { "invalid wire byte length ${bytes.size}" }
            val buffer = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
            val value = RawHostCommandIntentHeaderWire(
                emissionOrdinal = buffer.int.toLong() and UINT32_MAX,
                sourceTraceOrdinal = buffer.long,
                commandKind = buffer.short.toInt() and 65535,
                effectScope = buffer.long,
                payloadLen = buffer.long,
            )
            check(!buffer.hasRemaining())
            return value
        }
    }
}
