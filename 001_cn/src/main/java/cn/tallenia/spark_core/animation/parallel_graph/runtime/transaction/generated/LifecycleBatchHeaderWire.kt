/*
 * Holds a lifecycle batch header as a fixed 32-byte little-endian layout and converts it to and
 * from bytes. The init block bounds the 16-bit and 32-bit unsigned fields. decodeLittleEndian
 * reads the fields in the encode order, then checks that every byte was consumed.
 */
package cn.tallenia.spark_core.animation.parallel_graph.runtime.transaction.generated

import java.nio.ByteBuffer
import java.nio.ByteOrder

data class LifecycleBatchHeaderWire(
    val layoutVersion: Int,
    val flags: Int,
    val recordCount: Long,
    val worldEpoch: Long,
    val reserved: Long,
    val recordsOffset: Long,
    val recordStride: Long,
) {
    /**
     * recordsOffset and recordStride are written as full 64-bit values, so they get no range
     * check.
     */
    init {
        require(layoutVersion in 0..UShort.MAX_VALUE.toInt())
        require(flags in 0..UShort.MAX_VALUE.toInt())
        require(recordCount in 0..UINT32_MAX)
        require(worldEpoch in 0..UINT32_MAX)
        require(reserved in 0..UINT32_MAX)
    }

    /**
     * The layout is two 2-byte shorts, three 4-byte ints and two 8-byte longs, for 4+12+16 = 32
     * bytes.
     */
    fun encodeLittleEndian(): ByteArray {
        val buffer = ByteBuffer.allocate(ENCODED_SIZE_BYTES).order(ByteOrder.LITTLE_ENDIAN)
        buffer.putShort(layoutVersion.toShort())
        buffer.putShort(flags.toShort())
        buffer.putInt(recordCount.toInt())
        buffer.putInt(worldEpoch.toInt())
        buffer.putInt(reserved.toInt())
        buffer.putLong(recordsOffset)
        buffer.putLong(recordStride)
        return buffer.array()
    }

    companion object {
        const val ENCODED_SIZE_BYTES = 32
        private const val UINT32_MAX = 4_294_967_295L

        fun decodeLittleEndian(bytes: ByteArray): LifecycleBatchHeaderWire {
            require(bytes.size == ENCODED_SIZE_BYTES) { "invalid wire byte length ${bytes.size}" }
            val buffer = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
            // Masking with 0xffff_ffffL turns an int read as -1 into 4_294_967_295, which stays
            // within the init range.
            val wire = LifecycleBatchHeaderWire(
                layoutVersion = buffer.short.toInt() and 0xffff,
                flags = buffer.short.toInt() and 0xffff,
                recordCount = buffer.int.toLong() and 0xffff_ffffL,
                worldEpoch = buffer.int.toLong() and 0xffff_ffffL,
                reserved = buffer.int.toLong() and 0xffff_ffffL,
                recordsOffset = buffer.long,
                recordStride = buffer.long,
            )
            check(!buffer.hasRemaining())
            return wire
        }
    }
}
