/*
 * Holds one fixed 22-byte header record and converts it to and from little-endian bytes.
 * encodeLittleEndian writes a 4-byte ordinal, a 2-byte kind and two 8-byte fields in that order,
 * and decodeLittleEndian reads them back in the same order. Decoding masks the narrow fields to
 * unsigned, so an ordinal of 4294967295, stored as int -1, comes back as 4294967295.
 */
package cn.tallenia.spark_core.animation.parallel_graph.runtime.transaction.generated

import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * IDL SHA-256: a891853f4b347d21554a7780236a134dc19ea017a1ac3eb711c64fbda3c68b7d
 * ABI layout: layout 1 / major 1 / minor 1
 */
data class RawPostPoseEffectIntentHeaderWire(
    val emissionOrdinal: Long,
    val effectKind: Int,
    val effectScope: Long,
    val payloadLen: Long,
) {
    /**
     * Limits match the 32-bit and 16-bit slots, so the narrowing in encodeLittleEndian loses no
     * bits.
     */
    init {
        require(emissionOrdinal in 0..0xFFFF_FFFFL)
        require(effectKind in 0..0xFFFF)
    }

    fun encodeLittleEndian(): ByteArray = ByteBuffer
        .allocate(ENCODED_SIZE_BYTES)
        .order(ByteOrder.LITTLE_ENDIAN)
        .putInt(emissionOrdinal.toInt())
        .putShort(effectKind.toShort())
        .putLong(effectScope)
        .putLong(payloadLen)
        .array()

    companion object {
        const val ENCODED_SIZE_BYTES: Int = 22

        fun decodeLittleEndian(bytes: ByteArray): RawPostPoseEffectIntentHeaderWire {
            require(bytes.size == ENCODED_SIZE_BYTES) { "invalid wire byte length ${bytes.size}" }
            val buffer = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
            val value = RawPostPoseEffectIntentHeaderWire(
                emissionOrdinal = buffer.int.toLong() and 0xFFFF_FFFFL,
                effectKind = buffer.short.toInt() and 0xFFFF,
                effectScope = buffer.long,
                payloadLen = buffer.long,
            )
            check(!buffer.hasRemaining())
            return value
        }

        private const val UINT32_MAX: Long = 0xFFFF_FFFFL
    }
}
