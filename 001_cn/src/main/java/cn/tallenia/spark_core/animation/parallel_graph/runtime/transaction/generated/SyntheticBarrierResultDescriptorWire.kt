/*
 * Packs a barrier result descriptor into a 56-byte little-endian record and reads it back. The
 * init block bounds the two fields stored as 4 bytes. encodeLittleEndian writes the fields in
 * declaration order, and decodeLittleEndian reads them in that same order, so both methods and
 * ENCODED_SIZE_BYTES must change together.
 */
package cn.tallenia.spark_core.animation.parallel_graph.runtime.transaction.generated

import java.nio.ByteBuffer
import java.nio.ByteOrder

data class SyntheticBarrierResultDescriptorWire(
    val wave: Long,
    val reserved: Long,
    val tokenOffset: Long,
    val requestHashOffset: Long,
    val payloadOffset: Long,
    val payloadLength: Long,
    val hostSnapshotGeneration: Long,
    val worldGeneration: Long,
) {
    init {
        // Fields written as unsigned 32-bit values must fit that range
        require(wave in 0..UINT32_MAX)
        require(reserved in 0..UINT32_MAX)
    }

    fun encodeLittleEndian(): ByteArray {
        val buffer = ByteBuffer.allocate(ENCODED_SIZE_BYTES).order(ByteOrder.LITTLE_ENDIAN)
        // toInt keeps only the low 32 bits, so 4_294_967_295 is written as FF FF FF FF; the init
        // check keeps larger values from losing bits.
        buffer.putInt(wave.toInt())
        buffer.putInt(reserved.toInt())
        buffer.putLong(tokenOffset)
        buffer.putLong(requestHashOffset)
        buffer.putLong(payloadOffset)
        buffer.putLong(payloadLength)
        buffer.putLong(hostSnapshotGeneration)
        buffer.putLong(worldGeneration)
        return buffer.array()
    }

    companion object {
        /**
         * Two 4-byte fields plus six 8-byte fields: 8 + 48 = 56.
         */
        const val ENCODED_SIZE_BYTES: Int = 56
        private const val UINT32_MAX: Long = 4_294_967_295L

        fun decodeLittleEndian(bytes: ByteArray): SyntheticBarrierResultDescriptorWire {
            require(bytes.size == ENCODED_SIZE_BYTES) { "invalid wire byte length ${bytes.size}" }
            val buffer = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
            // toLong sign-extends each getInt, so masking restores the unsigned value: FF FF FF FF
            // reads as -1 and becomes 4_294_967_295.
            val wire = SyntheticBarrierResultDescriptorWire(
                buffer.getInt().toLong() and UINT32_MAX,
                buffer.getInt().toLong() and UINT32_MAX,
                buffer.getLong(),
                buffer.getLong(),
                buffer.getLong(),
                buffer.getLong(),
                buffer.getLong(),
                buffer.getLong(),
            )
            // Confirms the reads used exactly the 56 checked bytes.
            check(!buffer.hasRemaining())
            return wire
        }
    }
}
