/*
 * Converts an 8-byte little-endian record to and from bytes: a state byte, a spare byte, a 16-bit
 * value and a 32-bit value, all unsigned. The init block bounds each field so that encoding can
 * narrow it without loss. Decoding masks each read so the value passes those bounds again.
 */
package cn.tallenia.spark_core.animation.parallel_graph.runtime.transaction.generated

import java.nio.ByteBuffer
import java.nio.ByteOrder

data class SyntheticEffectTerminalStateRecordWire(
    val state: Int,
    val reservedU8: Int,
    val reservedU16: Int,
    val reservedU32: Long,
) {
    init {
        require(state in 0 until 0x100)
        require(reservedU8 in 0 until 0x100)
        require(reservedU16 in 0 until 0x10000)
        require(reservedU32 in 0L..UINT32_MAX)
    }

    fun encodeLittleEndian(): ByteArray {
        val buffer = ByteBuffer.allocate(ENCODED_SIZE_BYTES).order(ByteOrder.LITTLE_ENDIAN)
        // State takes byte 0 and reservedU8 takes byte 1. reservedU16 fills bytes 2–3 with its low
        // byte first, and reservedU32 fills bytes 4–7.
        buffer.put(state.toByte())
        buffer.put(reservedU8.toByte())
        buffer.putShort(reservedU16.toShort())
        buffer.putInt(reservedU32.toInt())
        return buffer.array()
    }

    companion object {
        const val ENCODED_SIZE_BYTES: Int = 8

        fun decodeLittleEndian(bytes: ByteArray): SyntheticEffectTerminalStateRecordWire {
            require(bytes.size == ENCODED_SIZE_BYTES) { "invalid wire byte length ${bytes.size}" }
            val buffer = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
            val wire = SyntheticEffectTerminalStateRecordWire(
                buffer.get().toInt() and 0xFF,
                buffer.get().toInt() and 0xFF,
                buffer.short.toInt() and 0xFFFF,
                buffer.int.toLong() and UINT32_MAX,
            )
            // Always holds, because the four reads total exactly 8 bytes.
            check(!buffer.hasRemaining())
            return wire
        }

        private const val UINT32_MAX = 0xFFFF_FFFFL
    }
}
