/*
 * Packs a batch header into a 64-byte little-endian record and reads it back. The init block
 * bounds the fields stored in 1, 2 or 4 bytes. encodeLittleEndian writes the fields in declaration
 * order, and decodeLittleEndian reads them in that same order, masking each narrow value back to
 * unsigned. Both methods and ENCODED_SIZE_BYTES describe one layout and must change together.
 */
package cn.tallenia.spark_core.animation.parallel_graph.runtime.transaction.generated

import java.nio.ByteBuffer
import java.nio.ByteOrder

data class SyntheticBatchHeaderWire(
    val magic: Long,
    val abiMajor: Int,
    val abiMinor: Int,
    val layoutVersion: Int,
    val packetKind: Int,
    val flags: Int,
    val itemCount: Long,
    val runtimeHandle: Long,
    val worldHandle: Long,
    val itemRecordsOffset: Long,
    val itemRecordStride: Long,
    val payloadOffset: Long,
    val payloadLength: Long,
) {
    init {
        // Fields written with narrower unsigned widths must fit their range
        require(magic in 0..UINT32_MAX)
        require(abiMajor in 0..UINT16_MAX)
        require(abiMinor in 0..UINT16_MAX)
        require(layoutVersion in 0..UINT16_MAX)
        require(packetKind in 0..UINT8_MAX)
        require(flags in 0..UINT8_MAX)
        require(itemCount in 0..UINT32_MAX)
    }

    fun encodeLittleEndian(): ByteArray {
        val buffer = ByteBuffer.allocate(ENCODED_SIZE_BYTES).order(ByteOrder.LITTLE_ENDIAN)
        buffer.putInt(magic.toInt())
        // toShort keeps only the low 16 bits, so 65_535 is stored as FF FF; the init checks keep
        // larger values from being cut.
        buffer.putShort(abiMajor.toShort())
        buffer.putShort(abiMinor.toShort())
        buffer.putShort(layoutVersion.toShort())
        // packetKind and flags take one byte each at offsets 10 and 11, after magic (0 to 3) and
        // the three shorts (4 to 9), so itemCount starts at offset 12.
        buffer.put(packetKind.toByte())
        buffer.put(flags.toByte())
        buffer.putInt(itemCount.toInt())
        buffer.putLong(runtimeHandle)
        buffer.putLong(worldHandle)
        buffer.putLong(itemRecordsOffset)
        buffer.putLong(itemRecordStride)
        buffer.putLong(payloadOffset)
        buffer.putLong(payloadLength)
        return buffer.array()
    }

    companion object {
        /**
         * The narrow fields take 4 + 3×2 + 2×1 + 4 = 16 bytes, and the six 8-byte fields add 48,
         * giving 64.
         */
        const val ENCODED_SIZE_BYTES: Int = 64
        private const val UINT32_MAX: Long = 4_294_967_295L
        private const val UINT16_MAX: Int = 65_535
        private const val UINT8_MAX: Int = 255

        fun decodeLittleEndian(bytes: ByteArray): SyntheticBatchHeaderWire {
            require(bytes.size == ENCODED_SIZE_BYTES) { "invalid wire byte length ${bytes.size}" }
            val buffer = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
            // Masking undoes sign extension: a short holding FF FF reads as -1 and becomes 65_535,
            // and a byte 0xFF becomes 255.
            val wire = SyntheticBatchHeaderWire(
                buffer.getInt().toLong() and UINT32_MAX,
                buffer.getShort().toInt() and UINT16_MAX,
                buffer.getShort().toInt() and UINT16_MAX,
                buffer.getShort().toInt() and UINT16_MAX,
                buffer.get().toInt() and UINT8_MAX,
                buffer.get().toInt() and UINT8_MAX,
                buffer.getInt().toLong() and UINT32_MAX,
                buffer.getLong(),
                buffer.getLong(),
                buffer.getLong(),
                buffer.getLong(),
                buffer.getLong(),
                buffer.getLong(),
            )
            // Confirms the reads consumed all 64 bytes, which ties this read order to
            // ENCODED_SIZE_BYTES.
            check(!buffer.hasRemaining())
            return wire
        }
    }
}
