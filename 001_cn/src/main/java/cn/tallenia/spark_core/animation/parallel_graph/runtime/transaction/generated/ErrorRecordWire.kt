/*
 * Encodes and decodes a 56-byte little-endian error record: two longs, a 16-bit code, 16-bit and
 * 32-bit reserved fields, then four longs. The constructor limits the narrow fields to their
 * unsigned ranges so encoding loses no bits. Decoding widens those fields back without sign, so a
 * decoded record passes the same checks.
 */
package cn.tallenia.spark_core.animation.parallel_graph.runtime.transaction.generated

import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * 固定字节布局类型：`ErrorRecordWire`。
 */
data class ErrorRecordWire(
    val sequence: Long,
    val errorId: Long,
    val code: Int,
    val reservedU16: Int,
    val reservedU32: Long,
    val graphFingerprint: Long,
    val instanceHandle: Long,
    val opcodeOrSource: Long,
    val tickSequence: Long,
) {
    /**
     * Unsigned bounds for the narrow fields; for example, a code of 70000 throws
     * IllegalArgumentException here.
     */
    init {
        require(code in 0..65535)
        require(reservedU16 in 0..65535)
        require(reservedU32 in 0..UINT32_MAX)
    }

    fun encodeLittleEndian(): ByteArray {
        val buffer = ByteBuffer.allocate(ENCODED_SIZE_BYTES).order(ByteOrder.LITTLE_ENDIAN)
        buffer.putLong(sequence)
        buffer.putLong(errorId)
        // toShort keeps the low 16 bits, so 65535 is written as 0xFFFF and the decode mask
        // restores 65535.
        buffer.putShort(code.toShort())
        buffer.putShort(reservedU16.toShort())
        buffer.putInt(reservedU32.toInt())
        buffer.putLong(graphFingerprint)
        buffer.putLong(instanceHandle)
        buffer.putLong(opcodeOrSource)
        buffer.putLong(tickSequence)
        return buffer.array()
    }

    companion object {
        const val ENCODED_SIZE_BYTES: Int = 56

        fun decodeLittleEndian(bytes: ByteArray): ErrorRecordWire {
            require(bytes.size == ENCODED_SIZE_BYTES) {
                "invalid wire byte length ${bytes.size}"
            }
            val buffer = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
            val value = ErrorRecordWire(
                sequence = buffer.long,
                errorId = buffer.long,
                code = buffer.short.toInt() and 0xFFFF,
                reservedU16 = buffer.short.toInt() and 0xFFFF,
                reservedU32 = buffer.int.toLong() and UINT32_MAX,
                graphFingerprint = buffer.long,
                instanceHandle = buffer.long,
                opcodeOrSource = buffer.long,
                tickSequence = buffer.long,
            )
            check(!buffer.hasRemaining())
            return value
        }

        private const val UINT32_MAX: Long = 0xFFFF_FFFFL
    }
}
