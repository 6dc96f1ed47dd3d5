/*
 * Converts a world identity to and from a 16-byte little-endian array. An 8-byte identity comes
 * first, then epoch and reserved as unsigned 32-bit values, and the constructor rejects values
 * that would not fit in 4 bytes.
 */
package cn.tallenia.spark_core.animation.parallel_graph.runtime.transaction.generated

import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Fixed-size little-endian wire form of a world identity.
 */
public data class WorldIdentityWire(
    val identity: Long,
    val epoch: Long,
    val reserved: Long,
) {
    init {
        require(epoch in 0L..4294967295L)
        require(reserved in 0L..4294967295L)
    }

    public fun encodeLittleEndian(): ByteArray {
        val buffer = ByteBuffer.allocate(ENCODED_SIZE_BYTES).order(ByteOrder.LITTLE_ENDIAN)
        buffer.putLong(identity)
        buffer.putInt(epoch.toInt())
        buffer.putInt(reserved.toInt())
        return buffer.array()
    }

    public companion object {
        public const val ENCODED_SIZE_BYTES: Int = 16

        /**
         * Rejects any length other than 16 before reading. The masked ints pass back through the
         * constructor checks and always satisfy them, and the final check confirms every byte was
         * consumed.
         */
        public fun decodeLittleEndian(bytes: ByteArray): WorldIdentityWire {
            require(bytes.size == ENCODED_SIZE_BYTES) { "invalid wire byte length ${bytes.size}" }
            val buffer = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
            val wire = WorldIdentityWire(
                buffer.long, 
                buffer.int.toLong() and 0xFFFFFFFFL, 
                buffer.int.toLong() and 0xFFFFFFFFL, 
            )
            check(!buffer.hasRemaining())
            return wire
        }

        private const val UINT32_MAX: Long = 4294967295L
    }
}
