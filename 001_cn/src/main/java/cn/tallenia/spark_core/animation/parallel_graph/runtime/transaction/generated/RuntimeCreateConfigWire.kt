/*
 * Holds runtime creation settings as a fixed 64-byte little-endian record. The two 16-bit fields
 * and three 32-bit counts are held in wider Int and Long types and checked to fit their unsigned
 * widths, while the six 64-bit fields pass through unchanged. Encoding and decoding use the same
 * field order, so decoding an encoded value gives an equal value.
 */
package cn.tallenia.spark_core.animation.parallel_graph.runtime.transaction.generated

import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * IDL SHA-256: a891853f4b347d21554a7780236a134dc19ea017a1ac3eb711c64fbda3c68b7d
 * ABI layout: layout 1 / major 1 / minor 1
 */
data class RuntimeCreateConfigWire(
    val layoutVersion: Int,
    val flags: Int,
    val errorRingCapacity: Long,
    val maxLiveAssets: Long,
    val maxRebindBatch: Long,
    val maxPayloadBytes: Long,
    val maxSinglePayloadBytes: Long,
    val runtimeNonce0: Long,
    val runtimeNonce1: Long,
    val runtimeNonce2: Long,
    val runtimeNonce3: Long,
) {
    /**
     * The six Long fields written with putLong need no check, since every Long fits in eight
     * bytes.
     */
    init {
        require(layoutVersion in 0..0xFFFF)
        require(flags in 0..0xFFFF)
        require(errorRingCapacity in 0..0xFFFF_FFFFL)
        require(maxLiveAssets in 0..0xFFFF_FFFFL)
        require(maxRebindBatch in 0..0xFFFF_FFFFL)
    }

    fun encodeLittleEndian(): ByteArray = ByteBuffer
        .allocate(ENCODED_SIZE_BYTES)
        .order(ByteOrder.LITTLE_ENDIAN)
        .putShort(layoutVersion.toShort())
        .putShort(flags.toShort())
        .putInt(errorRingCapacity.toInt())
        .putInt(maxLiveAssets.toInt())
        .putInt(maxRebindBatch.toInt())
        .putLong(maxPayloadBytes)
        .putLong(maxSinglePayloadBytes)
        .putLong(runtimeNonce0)
        .putLong(runtimeNonce1)
        .putLong(runtimeNonce2)
        .putLong(runtimeNonce3)
        .array()

    companion object {
        // The record holds two 2-byte fields, three 4-byte fields and six 8-byte fields, so 4 + 12
        // + 48 = 64.
        const val ENCODED_SIZE_BYTES: Int = 64

        // Masking restores unsigned values: a stored layoutVersion of 0xFFFF reads as short -1,
        // and -1 and 0xFFFF gives 65535, which passes the init check.
        fun decodeLittleEndian(bytes: ByteArray): RuntimeCreateConfigWire {
            require(bytes.size == ENCODED_SIZE_BYTES) { "invalid wire byte length ${bytes.size}" }
            val buffer = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
            val value = RuntimeCreateConfigWire(
                layoutVersion = buffer.short.toInt() and 0xFFFF,
                flags = buffer.short.toInt() and 0xFFFF,
                errorRingCapacity = buffer.int.toLong() and 0xFFFF_FFFFL,
                maxLiveAssets = buffer.int.toLong() and 0xFFFF_FFFFL,
                maxRebindBatch = buffer.int.toLong() and 0xFFFF_FFFFL,
                maxPayloadBytes = buffer.long,
                maxSinglePayloadBytes = buffer.long,
                runtimeNonce0 = buffer.long,
                runtimeNonce1 = buffer.long,
                runtimeNonce2 = buffer.long,
                runtimeNonce3 = buffer.long,
            )
            // With the length fixed at 64, this confirms that the reads consumed every byte.
            check(!buffer.hasRemaining())
            return value
        }

        private const val UINT32_MAX: Long = 0xFFFF_FFFFL
    }
}
