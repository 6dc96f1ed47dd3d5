/*
 * Holds one fixed 48-byte resume record and converts it to and from little-endian bytes. The
 * constructor keeps each narrow field within its unsigned slot width, so encoding can truncate
 * with toInt, toByte or toShort without losing bits. Decoding widens these fields back as unsigned
 * values and passes them through the same constructor checks.
 */
package cn.tallenia.spark_core.animation.parallel_graph.runtime.transaction.generated

import java.nio.ByteBuffer
import java.nio.ByteOrder

data class SyntheticResumeRecordWire(
    val tokenOffset: Long,
    val continuationHandle: Long,
    val continuationGeneration: Long,
    val expectedWave: Long,
    val expectedPc: Long,
    val inputKind: Int,
    val reservedU8: Int,
    val reservedU16: Int,
    val inputDescriptorOffset: Long,
    val inputDescriptorLength: Long,
) {
    /**
     * Only the narrow fields are checked: three 32-bit, one 8-bit kind, one 8-bit and one 16-bit
     * reserved value. The Long fields accept any value, negatives included.
     */
    init {
        require(continuationGeneration in 0..UINT32_MAX)
        require(expectedWave in 0..UINT32_MAX)
        require(expectedPc in 0..UINT32_MAX)
        require(inputKind in 0..UByte.MAX_VALUE.toInt())
        require(reservedU8 in 0..UByte.MAX_VALUE.toInt())
        require(reservedU16 in 0..UShort.MAX_VALUE.toInt())
    }

    /**
     * Field order fixes the layout: 8+8+4+4+4+1+1+2+8+8 = 48 bytes. A generation of 4294967295
     * becomes Int -1 and is written as FF FF FF FF.
     */
    fun encodeLittleEndian(): ByteArray = ByteBuffer.allocate(ENCODED_SIZE_BYTES)
        .order(ByteOrder.LITTLE_ENDIAN)
        .putLong(tokenOffset)
        .putLong(continuationHandle)
        .putInt(continuationGeneration.toInt())
        .putInt(expectedWave.toInt())
        .putInt(expectedPc.toInt())
        .put(inputKind.toByte())
        .put(reservedU8.toByte())
        .putShort(reservedU16.toShort())
        .putLong(inputDescriptorOffset)
        .putLong(inputDescriptorLength)
        .array()

    companion object {
        const val ENCODED_SIZE_BYTES: Int = 48
        private const val UINT32_MAX: Long = 0xFFFF_FFFFL

        // Reads fields in encoding order, and the unsigned conversion turns FF FF FF FF back into
        // 4294967295 rather than -1.
        fun decodeLittleEndian(bytes: ByteArray): SyntheticResumeRecordWire {
            require(bytes.size == ENCODED_SIZE_BYTES) { "invalid wire byte length ${bytes.size}" }
            val buffer = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
            return SyntheticResumeRecordWire(
                tokenOffset = buffer.long,
                continuationHandle = buffer.long,
                continuationGeneration = buffer.int.toUInt().toLong(),
                expectedWave = buffer.int.toUInt().toLong(),
                expectedPc = buffer.int.toUInt().toLong(),
                inputKind = buffer.get().toUByte().toInt(),
                reservedU8 = buffer.get().toUByte().toInt(),
                reservedU16 = buffer.short.toUShort().toInt(),
                inputDescriptorOffset = buffer.long,
                inputDescriptorLength = buffer.long,
            ).also { check(!buffer.hasRemaining()) }
        }
    }
}
