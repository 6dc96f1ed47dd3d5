/*
 * Converts an 80-byte little-endian record to and from bytes. The constructor range-checks every
 * narrow field, so encoding can cut each one to a byte, short or int without losing bits. Decoding
 * widens those fields back as unsigned values so that they pass the same checks. Both directions
 * walk the fields in one fixed order, so decoding an encoded object gives an equal object.
 */
package cn.tallenia.spark_core.animation.parallel_graph.runtime.transaction.generated

import java.nio.ByteBuffer
import java.nio.ByteOrder

data class SyntheticCommitReceiptDescriptorWire(
    val intentTokenOffset: Long,
    val commitTokenOffset: Long,
    val tokenOffset: Long,
    val commitStage: Int,
    val reservedU8: Int,
    val reservedU16: Int,
    val stageWave: Long,
    val requestOrdinal: Long,
    val reservedU32: Long,
    val rawIntentHashOffset: Long,
    val canonicalCommitHashOffset: Long,
    val canonicalSequenceStart: Long,
    val canonicalSequenceCount: Long,
    val reservedSequence: Long,
    val terminalContiguousAckSequence: Long,
) {
    /**
     * The 8-, 16- and 32-bit fields are checked as unsigned ranges. The seven Long fields are not
     * checked and may be negative.
     */
    init {
        require(commitStage in 0 until 0x100)
        require(reservedU8 in 0 until 0x100)
        require(reservedU16 in 0 until 0x10000)
        require(stageWave in 0L..UINT32_MAX)
        require(requestOrdinal in 0L..UINT32_MAX)
        require(reservedU32 in 0L..UINT32_MAX)
        require(canonicalSequenceCount in 0L..UINT32_MAX)
        require(reservedSequence in 0L..UINT32_MAX)
    }

    fun encodeLittleEndian(): ByteArray {
        // The sizes add up to 80: three longs (24), two bytes and a short (4), three ints (12),
        // three longs (24), two ints (8) and one long (8).
        val buffer = ByteBuffer.allocate(ENCODED_SIZE_BYTES).order(ByteOrder.LITTLE_ENDIAN)
        buffer.putLong(intentTokenOffset)
        buffer.putLong(commitTokenOffset)
        buffer.putLong(tokenOffset)
        buffer.put(commitStage.toByte())
        buffer.put(reservedU8.toByte())
        buffer.putShort(reservedU16.toShort())
        // toInt keeps only the low 32 bits, so 4294967295 is written as four 0xFF bytes.
        buffer.putInt(stageWave.toInt())
        buffer.putInt(requestOrdinal.toInt())
        buffer.putInt(reservedU32.toInt())
        buffer.putLong(rawIntentHashOffset)
        buffer.putLong(canonicalCommitHashOffset)
        buffer.putLong(canonicalSequenceStart)
        buffer.putInt(canonicalSequenceCount.toInt())
        buffer.putInt(reservedSequence.toInt())
        buffer.putLong(terminalContiguousAckSequence)
        return buffer.array()
    }

    companion object {
        const val ENCODED_SIZE_BYTES: Int = 80

        fun decodeLittleEndian(bytes: ByteArray): SyntheticCommitReceiptDescriptorWire {
            require(bytes.size == ENCODED_SIZE_BYTES) { "invalid wire byte length ${bytes.size}" }
            val buffer = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
            // Masking reads each field as unsigned. For example, byte 0xFF gives 255 rather than
            // -1, which the init checks would reject.
            val wire = SyntheticCommitReceiptDescriptorWire(
                buffer.getLong(),
                buffer.getLong(),
                buffer.getLong(),
                buffer.get().toInt() and 0xFF,
                buffer.get().toInt() and 0xFF,
                buffer.short.toInt() and 0xFFFF,
                buffer.int.toLong() and UINT32_MAX,
                buffer.int.toLong() and UINT32_MAX,
                buffer.int.toLong() and UINT32_MAX,
                buffer.getLong(),
                buffer.getLong(),
                buffer.getLong(),
                buffer.int.toLong() and UINT32_MAX,
                buffer.int.toLong() and UINT32_MAX,
                buffer.getLong(),
            )
            // This confirms the reads used up exactly the 80 bytes that were supplied.
            check(!buffer.hasRemaining())
            return wire
        }

        private const val UINT32_MAX = 0xFFFF_FFFFL
    }
}
