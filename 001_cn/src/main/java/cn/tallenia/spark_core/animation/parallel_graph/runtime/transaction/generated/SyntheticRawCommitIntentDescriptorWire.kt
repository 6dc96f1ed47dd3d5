/*
 * Converts a fixed 72-byte little-endian record to a value object and back. The init checks keep
 * each narrow unsigned field within its wire width. Encoding writes the fields in declaration
 * order, and decoding reads them back in that same order. Decoding widens unsigned bytes, shorts
 * and ints by masking, so every accepted value round-trips unchanged.
 */
package cn.tallenia.spark_core.animation.parallel_graph.runtime.transaction.generated

import java.nio.ByteBuffer
import java.nio.ByteOrder

data class SyntheticRawCommitIntentDescriptorWire(
    val intentTokenOffset: Long,
    val tokenOffset: Long,
    val commitStage: Int,
    val previousRefKind: Int,
    val reservedU16: Int,
    val stageWave: Long,
    val requestOrdinal: Long,
    val reservedU32: Long,
    val previousCommitTokenOffset: Long,
    val previousCanonicalHashOffset: Long,
    val previousTerminalSequence: Long,
    val rawIntentHashOffset: Long,
    val sectionsDescriptorOffset: Long,
) {
    /**
     * Narrowing casts in encodeLittleEndian lose no bits only while these ranges hold; a negative
     * or oversized value throws IllegalArgumentException here instead.
     */
    init {
        require(commitStage in 0..0xFF)
        require(previousRefKind in 0..0xFF)
        require(reservedU16 in 0..0xFFFF)
        require(stageWave in 0..UINT32_MAX)
        require(requestOrdinal in 0..UINT32_MAX)
        require(reservedU32 in 0..UINT32_MAX)
    }

    /**
     * Byte layout: longs at 0 and 8, single bytes at 16 and 17, a short at 18, ints at 20, 24 and
     * 28, and longs from 32 through 71. toInt keeps the low 32 bits, so a stageWave of 4294967295
     * is written as four 0xFF bytes.
     */
    fun encodeLittleEndian(): ByteArray = ByteBuffer.allocate(ENCODED_SIZE_BYTES).order(ByteOrder.LITTLE_ENDIAN).apply {
        putLong(intentTokenOffset)
        putLong(tokenOffset)
        put(commitStage.toByte())
        put(previousRefKind.toByte())
        putShort(reservedU16.toShort())
        putInt(stageWave.toInt())
        putInt(requestOrdinal.toInt())
        putInt(reservedU32.toInt())
        putLong(previousCommitTokenOffset)
        putLong(previousCanonicalHashOffset)
        putLong(previousTerminalSequence)
        putLong(rawIntentHashOffset)
        putLong(sectionsDescriptorOffset)
    }.array()

    companion object {
        // Used both as the upper range bound and as the mask that restores an unsigned value from
        // a signed int.
        private const val UINT32_MAX: Long = 0xFFFF_FFFFL
        const val ENCODED_SIZE_BYTES: Int = 72

        fun decodeLittleEndian(bytes: ByteArray): SyntheticRawCommitIntentDescriptorWire {
            require(bytes.size == ENCODED_SIZE_BYTES) { "invalid wire byte length ${bytes.size}" }
            val reader = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
            // Masking undoes sign extension: a byte 0xFF read as -1 becomes 255, matching the init
            // checks.
            val decoded = SyntheticRawCommitIntentDescriptorWire(
                intentTokenOffset = reader.getLong(),
                tokenOffset = reader.getLong(),
                commitStage = reader.get().toInt() and 0xFF,
                previousRefKind = reader.get().toInt() and 0xFF,
                reservedU16 = reader.getShort().toInt() and 0xFFFF,
                stageWave = reader.getInt().toLong() and UINT32_MAX,
                requestOrdinal = reader.getInt().toLong() and UINT32_MAX,
                reservedU32 = reader.getInt().toLong() and UINT32_MAX,
                previousCommitTokenOffset = reader.getLong(),
                previousCanonicalHashOffset = reader.getLong(),
                previousTerminalSequence = reader.getLong(),
                rawIntentHashOffset = reader.getLong(),
                sectionsDescriptorOffset = reader.getLong(),
            )
            // Confirms the reads consumed exactly ENCODED_SIZE_BYTES, keeping the field list and
            // the size constant in step.
            check(!reader.hasRemaining())
            return decoded
        }
    }
}
