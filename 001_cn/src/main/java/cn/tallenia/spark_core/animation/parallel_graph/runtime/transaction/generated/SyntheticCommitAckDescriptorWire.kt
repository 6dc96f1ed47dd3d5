/*
 * Packs a fixed-size little-endian record into bytes and reads it back. The data class holds each
 * unsigned wire field in a signed Kotlin type wide enough for it. Its init block rejects values
 * that would not fit, so every constructed value can be encoded. encodeLittleEndian writes the
 * fields in declaration order. decodeLittleEndian reads them in the same order, masks the narrow
 * fields back to unsigned, and builds the object through the same checks.
 */
package cn.tallenia.spark_core.animation.parallel_graph.runtime.transaction.generated

import java.nio.ByteBuffer
import java.nio.ByteOrder

data class SyntheticCommitAckDescriptorWire(
    val intentTokenOffset: Long,
    val commitTokenOffset: Long,
    val tokenOffset: Long,
    val commitStage: Int,
    val disposition: Int,
    val previousRefKind: Int,
    val reservedU8: Int,
    val stageWave: Long,
    val requestOrdinal: Long,
    val reservedU32: Long,
    val previousCommitTokenOffset: Long,
    val previousCanonicalHashOffset: Long,
    val previousTerminalSequence: Long,
    val rawIntentHashOffset: Long,
    val canonicalCommitHashOffset: Long,
    val canonicalSequenceStart: Long,
    val canonicalSequenceCount: Long,
    val terminalStateCount: Long,
    val contiguousAckSequence: Long,
    val terminalStateRecordsOffset: Long,
    val terminalStateRecordStride: Long,
) {
    init {
        // Each byte-wide field must lie in 0..255, because encoding keeps only its low 8 bits
        // through toByte.
        require(commitStage in 0..255)
        require(disposition in 0..255)
        require(previousRefKind in 0..255)
        require(reservedU8 in 0..255)
        // Fields written as 32-bit ints must fit in 0..4294967295. toInt keeps the low 32 bits, so
        // 4294967295 is stored as -1 and the decode mask turns it back into 4294967295.
        require(stageWave in 0..UINT32_MAX)
        require(requestOrdinal in 0..UINT32_MAX)
        require(reservedU32 in 0..UINT32_MAX)
        require(canonicalSequenceCount in 0..UINT32_MAX)
        require(terminalStateCount in 0..UINT32_MAX)
    }

    fun encodeLittleEndian(): ByteArray {
        // The buffer is exactly ENCODED_SIZE_BYTES long, so the puts below fill it with no slack.
        // An added field would throw BufferOverflowException unless the size is raised too.
        val out = ByteBuffer.allocate(ENCODED_SIZE_BYTES).order(ByteOrder.LITTLE_ENDIAN)
        out.putLong(intentTokenOffset)
        out.putLong(commitTokenOffset)
        out.putLong(tokenOffset)
        // The four single bytes sit at offsets 24 to 27, right after the three longs.
        out.put(commitStage.toByte())
        out.put(disposition.toByte())
        out.put(previousRefKind.toByte())
        out.put(reservedU8.toByte())
        // The three 32-bit fields occupy offsets 28 to 39.
        out.putInt(stageWave.toInt())
        out.putInt(requestOrdinal.toInt())
        out.putInt(reservedU32.toInt())
        out.putLong(previousCommitTokenOffset)
        out.putLong(previousCanonicalHashOffset)
        out.putLong(previousTerminalSequence)
        out.putLong(rawIntentHashOffset)
        out.putLong(canonicalCommitHashOffset)
        out.putLong(canonicalSequenceStart)
        // These two counts sit at offsets 88 to 95, between the two blocks of longs.
        out.putInt(canonicalSequenceCount.toInt())
        out.putInt(terminalStateCount.toInt())
        out.putLong(contiguousAckSequence)
        out.putLong(terminalStateRecordsOffset)
        out.putLong(terminalStateRecordStride)
        return out.array()
    }

    companion object {
        /**
         * Twelve 8-byte fields, five 4-byte fields and four 1-byte fields give 96 + 20 + 4 = 120.
         */
        const val ENCODED_SIZE_BYTES = 120
        private const val UINT32_MAX = 4294967295L

        fun decodeLittleEndian(bytes: ByteArray): SyntheticCommitAckDescriptorWire {
            // Any other length fails with IllegalArgumentException before anything is read.
            require(bytes.size == ENCODED_SIZE_BYTES) { "invalid wire byte length ${bytes.size}" }
            val input = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
            // Masking with 0xFF restores 0..255 from a signed byte, so byte -1 becomes 255.
            val value = SyntheticCommitAckDescriptorWire(
                intentTokenOffset = input.long,
                commitTokenOffset = input.long,
                tokenOffset = input.long,
                commitStage = input.get().toInt().and(0xFF),
                disposition = input.get().toInt().and(0xFF),
                previousRefKind = input.get().toInt().and(0xFF),
                reservedU8 = input.get().toInt().and(0xFF),
                stageWave = input.int.toLong().and(0xFFFFFFFFL),
                requestOrdinal = input.int.toLong().and(0xFFFFFFFFL),
                reservedU32 = input.int.toLong().and(0xFFFFFFFFL),
                previousCommitTokenOffset = input.long,
                previousCanonicalHashOffset = input.long,
                previousTerminalSequence = input.long,
                rawIntentHashOffset = input.long,
                canonicalCommitHashOffset = input.long,
                canonicalSequenceStart = input.long,
                canonicalSequenceCount = input.int.toLong().and(0xFFFFFFFFL),
                terminalStateCount = input.int.toLong().and(0xFFFFFFFFL),
                contiguousAckSequence = input.long,
                terminalStateRecordsOffset = input.long,
                terminalStateRecordStride = input.long,
            )
            // Reading exactly 120 bytes from a 120-byte array leaves nothing over, so this
            // confirms the read order consumed the whole record.
            check(!input.hasRemaining())
            return value
        }
    }
}
