/*
 * Converts a tick token between this data class and an 86-byte little-endian array with no
 * padding. The constructor checks that fields held as Long or Int but sent as 4 or 1 bytes fit
 * unsigned ranges. encodeLittleEndian writes the fields in declaration order, and
 * decodeLittleEndian reads them back in that same order, widening the narrow fields as unsigned so
 * a round trip gives an equal object.
 */
package cn.tallenia.spark_core.animation.parallel_graph.runtime.transaction.generated

import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Fixed-size little-endian wire form of a tick token.
 */
public data class TickTokenWire(
    val runtimeId: Long,
    val worldHandle: Long,
    val worldEpoch: Long,
    val logicalSide: Int,
    val authorityLane: Int,
    val entityId: Long,
    val instanceHandle: Long,
    val instanceGeneration: Long,
    val graphHandle: Long,
    val graphEpoch: Long,
    val physicsStepSequence: Long,
    val gameTimeTick: Long,
    val physicsEventOrdinal: Long,
    val callbackOrdinal: Long,
    val substepIndex: Long,
    val substepCount: Long,
) {
    /**
     * Narrow fields must fit unsigned 32-bit or 8-bit ranges. A value outside them would be
     * truncated by encode and would not decode to itself, so it throws IllegalArgumentException
     * instead.
     */
    init {
        require(worldEpoch in 0L..4294967295L)
        require(logicalSide in 0..255)
        require(authorityLane in 0..255)
        require(instanceGeneration in 0L..4294967295L)
        require(graphEpoch in 0L..4294967295L)
        require(physicsEventOrdinal in 0L..4294967295L)
        require(callbackOrdinal in 0L..4294967295L)
        require(substepIndex in 0L..4294967295L)
        require(substepCount in 0L..4294967295L)
    }

    public fun encodeLittleEndian(): ByteArray {
        val buffer = ByteBuffer.allocate(ENCODED_SIZE_BYTES).order(ByteOrder.LITTLE_ENDIAN)
        buffer.putLong(runtimeId)
        buffer.putLong(worldHandle)
        // toInt keeps only the low 32 bits, so an epoch of 4294967295 is written as bytes FF FF FF
        // FF.
        buffer.putInt(worldEpoch.toInt())
        buffer.put(logicalSide.toByte())
        buffer.put(authorityLane.toByte())
        buffer.putLong(entityId)
        buffer.putLong(instanceHandle)
        buffer.putInt(instanceGeneration.toInt())
        buffer.putLong(graphHandle)
        buffer.putInt(graphEpoch.toInt())
        buffer.putLong(physicsStepSequence)
        buffer.putLong(gameTimeTick)
        buffer.putInt(physicsEventOrdinal.toInt())
        buffer.putInt(callbackOrdinal.toInt())
        buffer.putInt(substepIndex.toInt())
        buffer.putInt(substepCount.toInt())
        return buffer.array()
    }

    public companion object {
        /**
         * Seven longs (56 bytes), seven 4-byte fields (28) and two single bytes (2) give 86;
         * adding or changing a field means updating this, encode and decode together.
         */
        public const val ENCODED_SIZE_BYTES: Int = 86

        public fun decodeLittleEndian(bytes: ByteArray): TickTokenWire {
            require(bytes.size == ENCODED_SIZE_BYTES) { "invalid wire byte length ${bytes.size}" }
            val buffer = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
            // Kotlin evaluates arguments left to right, so the reads follow parameter order.
            // Masking restores unsigned values: int -1 becomes 4294967295 and byte -56 becomes
            // 200.
            val wire = TickTokenWire(
                buffer.long, 
                buffer.long, 
                buffer.int.toLong() and 0xFFFFFFFFL, 
                buffer.get().toInt() and 0xFF, 
                buffer.get().toInt() and 0xFF, 
                buffer.long, 
                buffer.long, 
                buffer.int.toLong() and 0xFFFFFFFFL, 
                buffer.long, 
                buffer.int.toLong() and 0xFFFFFFFFL, 
                buffer.long, 
                buffer.long, 
                buffer.int.toLong() and 0xFFFFFFFFL, 
                buffer.int.toLong() and 0xFFFFFFFFL, 
                buffer.int.toLong() and 0xFFFFFFFFL, 
                buffer.int.toLong() and 0xFFFFFFFFL, 
            )
            check(!buffer.hasRemaining())
            return wire
        }

        private const val UINT32_MAX: Long = 4294967295L
    }
}
