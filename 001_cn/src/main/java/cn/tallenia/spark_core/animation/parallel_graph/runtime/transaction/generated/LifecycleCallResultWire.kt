/*
 * Converts a lifecycle call result between a value object and the fixed 80-byte little-endian
 * record described below. Each u32 field is held as a Long so it can carry the full unsigned
 * range. The init block keeps those fields inside 0..UINT32_MAX, so encoding can narrow them with
 * toInt without losing bits. Encoding writes the fields in layout order, and decoding reads them
 * back in the same order, so a round trip yields an equal instance.
 */
package cn.tallenia.spark_core.animation.parallel_graph.runtime.transaction.generated

import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Explicit little-endian byte layout:
 * ```
 * 0   u64 primaryHandle
 * 8   u64 stateGeneration
 * 16  u64 requiredOutputBytes
 * 24  u32 itemCount
 * 28  u32 itemStride
 * 32  u32 worlds
 * 36  u32 instances
 * 40  u32 continuations
 * 44  u32 skeletons
 * 48  u32 clipSets
 * 52  u32 modelBindings
 * 56  u32 ownerLeases
 * 60  u32 retiredAssets
 * 64  u64 internalPins
 * 72  u64 payloadBytes
 * 80 bytes total
 * ```
 */
data class LifecycleCallResultWire(
    val primaryHandle: Long,
    val stateGeneration: Long,
    val requiredOutputBytes: Long,
    val itemCount: Long,
    val itemStride: Long,
    val worlds: Long,
    val instances: Long,
    val continuations: Long,
    val skeletons: Long,
    val clipSets: Long,
    val modelBindings: Long,
    val ownerLeases: Long,
    val retiredAssets: Long,
    val internalPins: Long,
    val payloadBytes: Long
) {
    /**
     * Only the u32 fields are range-checked. The u64 fields accept any Long, including negatives,
     * which are written as their two's-complement bits.
     */
    init {
        require(itemCount in 0..UINT32_MAX)
        require(itemStride in 0..UINT32_MAX)
        require(worlds in 0..UINT32_MAX)
        require(instances in 0..UINT32_MAX)
        require(continuations in 0..UINT32_MAX)
        require(skeletons in 0..UINT32_MAX)
        require(clipSets in 0..UINT32_MAX)
        require(modelBindings in 0..UINT32_MAX)
        require(ownerLeases in 0..UINT32_MAX)
        require(retiredAssets in 0..UINT32_MAX)
    }

    /**
     * Each put advances the buffer position, so the order of these calls defines the byte layout.
     * Three longs (24 bytes), ten ints (40 bytes) and two longs (16 bytes) fill exactly 80 bytes.
     */
    fun encodeLittleEndian(): ByteArray {
        val buffer = ByteBuffer.allocate(ENCODED_SIZE_BYTES).order(ByteOrder.LITTLE_ENDIAN)
        buffer.putLong(primaryHandle)
        buffer.putLong(stateGeneration)
        buffer.putLong(requiredOutputBytes)
        // toInt keeps the low 32 bits. For example, 4_294_967_295 becomes -1, which is written as
        // FF FF FF FF, the same bytes as the unsigned value.
        buffer.putInt(itemCount.toInt())
        buffer.putInt(itemStride.toInt())
        buffer.putInt(worlds.toInt())
        buffer.putInt(instances.toInt())
        buffer.putInt(continuations.toInt())
        buffer.putInt(skeletons.toInt())
        buffer.putInt(clipSets.toInt())
        buffer.putInt(modelBindings.toInt())
        buffer.putInt(ownerLeases.toInt())
        buffer.putInt(retiredAssets.toInt())
        buffer.putLong(internalPins)
        buffer.putLong(payloadBytes)
        // The heap buffer's backing array is returned whole. Every byte of it has been written.
        return buffer.array()
    }

    companion object {
        const val ENCODED_SIZE_BYTES: Int = 80
        private const val UINT32_MAX: Long = 4_294_967_295L

        fun decodeLittleEndian(bytes: ByteArray): LifecycleCallResultWire {
            // Checking the length first means a wrong-sized array fails here with
            // IllegalArgumentException, before any read can underflow.
            require(bytes.size == ENCODED_SIZE_BYTES) { "invalid wire byte length ${bytes.size}" }
            val buffer = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
            // Named arguments are evaluated in source order, so the reads follow the layout. The
            // 0xFFFF_FFFF mask undoes sign extension: bytes FF FF FF FF read as -1, and the mask
            // turns that into 4_294_967_295, which passes init. The trailing check confirms that
            // all 80 bytes were consumed.
            return LifecycleCallResultWire(
                primaryHandle = buffer.getLong(),
                stateGeneration = buffer.getLong(),
                requiredOutputBytes = buffer.getLong(),
                itemCount = buffer.getInt().toLong() and 0xFFFF_FFFFL,
                itemStride = buffer.getInt().toLong() and 0xFFFF_FFFFL,
                worlds = buffer.getInt().toLong() and 0xFFFF_FFFFL,
                instances = buffer.getInt().toLong() and 0xFFFF_FFFFL,
                continuations = buffer.getInt().toLong() and 0xFFFF_FFFFL,
                skeletons = buffer.getInt().toLong() and 0xFFFF_FFFFL,
                clipSets = buffer.getInt().toLong() and 0xFFFF_FFFFL,
                modelBindings = buffer.getInt().toLong() and 0xFFFF_FFFFL,
                ownerLeases = buffer.getInt().toLong() and 0xFFFF_FFFFL,
                retiredAssets = buffer.getInt().toLong() and 0xFFFF_FFFFL,
                internalPins = buffer.getLong(),
                payloadBytes = buffer.getLong()
            ).also { check(!buffer.hasRemaining()) }
        }
    }
}
