/*
 * Encodes and decodes a fixed 112-byte little-endian record, with the fields written and read in
 * declaration order. The constructor checks that each narrow field fits its unsigned wire width.
 * Because of that check, the encoder's narrowing casts keep every bit. The decoder masks each
 * narrow read back to an unsigned value so that it passes the same check. Any change to field
 * order or width must be made in the encoder, the decoder and ENCODED_SIZE_BYTES together.
 */
package cn.tallenia.spark_core.animation.parallel_graph.runtime.transaction.generated

import java.nio.ByteBuffer
import java.nio.ByteOrder

data class SyntheticInstanceResultRecordWire(
    val tokenOffset: Long,
    val continuationHandle: Long,
    val continuationGeneration: Long,
    val expectedPc: Long,
    val wave: Long,
    val status: Int,
    val errorCode: Int,
    val flags: Int,
    val pendingStage: Int,
    val reservedU8: Int,
    val pendingStageWave: Long,
    val rawIntentDescriptorOffset: Long,
    val commitReceiptDescriptorOffset: Long,
    val barrierRequestHashOffset: Long,
    val barrierHostSnapshotGeneration: Long,
    val barrierWorldGeneration: Long,
    val barrierPayloadOffset: Long,
    val barrierPayloadLength: Long,
    val terminalPayloadOffset: Long,
    val terminalPayloadLength: Long
) {
    /**
     * Both a caller building a record and decodeLittleEndian pass through these checks, and either
     * gets IllegalArgumentException when a check fails.
     */
    init {
        // Narrow fields must fit their unsigned wire widths
        require(continuationGeneration in 0..UINT32_MAX)
        require(expectedPc in 0..UINT32_MAX)
        require(wave in 0..UINT32_MAX)
        require(status in 0..0xffff)
        require(errorCode in 0..0xffff)
        require(flags in 0..0xffff)
        require(pendingStage in 0..0xff)
        require(reservedU8 in 0..0xff)
        require(pendingStageWave in 0..UINT32_MAX)
    }

    /**
     * Layout by byte offset: two longs at 0–15, three u32 at 16–27, three u16 at 28–33, two u8 at
     * 34–35, a u32 at 36–39, then nine longs at 40–111.
     */
    fun encodeLittleEndian(): ByteArray {
        val buffer = ByteBuffer.allocate(ENCODED_SIZE_BYTES).order(ByteOrder.LITTLE_ENDIAN)
        buffer.putLong(tokenOffset)
        buffer.putLong(continuationHandle)
        // A value above Int.MAX_VALUE keeps its bits here: for example, 0xffff_ffff becomes -1 as
        // an Int and is still written as ff ff ff ff.
        buffer.putInt(continuationGeneration.toInt())
        buffer.putInt(expectedPc.toInt())
        buffer.putInt(wave.toInt())
        buffer.putShort(status.toShort())
        buffer.putShort(errorCode.toShort())
        buffer.putShort(flags.toShort())
        buffer.put(pendingStage.toByte())
        buffer.put(reservedU8.toByte())
        buffer.putInt(pendingStageWave.toInt())
        buffer.putLong(rawIntentDescriptorOffset)
        buffer.putLong(commitReceiptDescriptorOffset)
        buffer.putLong(barrierRequestHashOffset)
        buffer.putLong(barrierHostSnapshotGeneration)
        buffer.putLong(barrierWorldGeneration)
        buffer.putLong(barrierPayloadOffset)
        buffer.putLong(barrierPayloadLength)
        buffer.putLong(terminalPayloadOffset)
        buffer.putLong(terminalPayloadLength)
        return buffer.array()
    }

    companion object {
        /**
         * 112 = 2×8 + 3×4 + 3×2 + 2×1 + 4 + 9×8.
         */
        const val ENCODED_SIZE_BYTES = 112
        private const val UINT32_MAX = 0xffff_ffffL

        fun decodeLittleEndian(bytes: ByteArray): SyntheticInstanceResultRecordWire {
            // Any other length, shorter or longer, is rejected here before any read.
            require(bytes.size == ENCODED_SIZE_BYTES) {
                "invalid wire byte length ${bytes.size}"
            }
            val buffer = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
            return SyntheticInstanceResultRecordWire(
                tokenOffset = buffer.getLong(),
                continuationHandle = buffer.getLong(),
                continuationGeneration = buffer.getInt().toLong() and UINT32_MAX,
                expectedPc = buffer.getInt().toLong() and UINT32_MAX,
                wave = buffer.getInt().toLong() and UINT32_MAX,
                status = buffer.getShort().toInt() and 0xffff,
                errorCode = buffer.getShort().toInt() and 0xffff,
                flags = buffer.getShort().toInt() and 0xffff,
                pendingStage = buffer.get().toInt() and 0xff,
                reservedU8 = buffer.get().toInt() and 0xff,
                pendingStageWave = buffer.getInt().toLong() and UINT32_MAX,
                rawIntentDescriptorOffset = buffer.getLong(),
                commitReceiptDescriptorOffset = buffer.getLong(),
                barrierRequestHashOffset = buffer.getLong(),
                barrierHostSnapshotGeneration = buffer.getLong(),
                barrierWorldGeneration = buffer.getLong(),
                barrierPayloadOffset = buffer.getLong(),
                barrierPayloadLength = buffer.getLong(),
                terminalPayloadOffset = buffer.getLong(),
                terminalPayloadLength = buffer.getLong()
            ).also {
                // This ties the number of bytes read to ENCODED_SIZE_BYTES: if a field is added to
                // only one side, it throws IllegalStateException or underflows.
                check(!buffer.hasRemaining())
            }
        }
    }
}
