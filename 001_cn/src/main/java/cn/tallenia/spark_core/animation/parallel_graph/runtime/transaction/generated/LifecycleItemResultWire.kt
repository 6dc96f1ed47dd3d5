/*
 * Converts a per-item lifecycle result to and from a 40-byte little-endian record. Four u64 fields
 * come first, followed by two u32 fields stored as Longs. The init block limits the u32 fields so
 * they encode losslessly, and decoding reads them in layout order with an unsigned mask.
 */
package cn.tallenia.spark_core.animation.parallel_graph.runtime.transaction.generated

import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Explicit little-endian byte layout:
 * ```
 * 0  u64 inputHandle
 * 8  u64 outputHandle
 * 16 u64 stateGeneration
 * 24 u64 internalPins
 * 32 u32 flags
 * 36 u32 reserved
 * 40 bytes total
 * ```
 */
data class LifecycleItemResultWire(
    val inputHandle: Long,
    val outputHandle: Long,
    val stateGeneration: Long,
    val internalPins: Long,
    val flags: Long,
    val reserved: Long
) {
    /**
     * Only flags and reserved are bounded. Negative values would be rejected, even though their
     * low 32 bits would fit.
     */
    init {
        require(flags in 0..UINT32_MAX)
        require(reserved in 0..UINT32_MAX)
    }

    /**
     * Four longs (32 bytes) plus two ints (8 bytes) make up ENCODED_SIZE_BYTES. The put order
     * fixes each field's offset.
     */
    fun encodeLittleEndian(): ByteArray {
        val buffer = ByteBuffer.allocate(ENCODED_SIZE_BYTES).order(ByteOrder.LITTLE_ENDIAN)
        buffer.putLong(inputHandle)
        buffer.putLong(outputHandle)
        buffer.putLong(stateGeneration)
        buffer.putLong(internalPins)
        buffer.putInt(flags.toInt())
        buffer.putInt(reserved.toInt())
        return buffer.array()
    }

    companion object {
        const val ENCODED_SIZE_BYTES: Int = 40
        private const val UINT32_MAX: Long = 4_294_967_295L

        /**
         * A size mismatch throws IllegalArgumentException. Each masked getInt yields a value in
         * 0..UINT32_MAX, and the trailing check confirms all 40 bytes were read.
         */
        fun decodeLittleEndian(bytes: ByteArray): LifecycleItemResultWire {
            require(bytes.size == ENCODED_SIZE_BYTES) { "invalid wire byte length ${bytes.size}" }
            val buffer = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
            return LifecycleItemResultWire(
                inputHandle = buffer.getLong(),
                outputHandle = buffer.getLong(),
                stateGeneration = buffer.getLong(),
                internalPins = buffer.getLong(),
                flags = buffer.getInt().toLong() and 0xFFFF_FFFFL,
                reserved = buffer.getInt().toLong() and 0xFFFF_FFFFL
            ).also { check(!buffer.hasRemaining()) }
        }
    }
}
