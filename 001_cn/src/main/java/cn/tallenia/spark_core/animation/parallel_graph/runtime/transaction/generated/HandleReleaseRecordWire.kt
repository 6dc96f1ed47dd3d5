/*
 * Packs a single handle into an 8-byte little-endian record and unpacks it, rejecting any other
 * length.
 */
package cn.tallenia.spark_core.animation.parallel_graph.runtime.transaction.generated

import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * 固定字节布局类型：`HandleReleaseRecordWire`。
 */
data class HandleReleaseRecordWire(
    val handle: Long,
) {
    /**
     * One putLong fills the whole 8-byte buffer, so the returned array holds only the handle.
     */
    fun encodeLittleEndian(): ByteArray {
        val buffer = ByteBuffer.allocate(ENCODED_SIZE_BYTES).order(ByteOrder.LITTLE_ENDIAN)
        buffer.putLong(handle)
        return buffer.array()
    }

    companion object {
        const val ENCODED_SIZE_BYTES: Int = 8

        /**
         * require throws IllegalArgumentException on a wrong size before reading, and the later
         * check confirms that every byte was consumed.
         */
        fun decodeLittleEndian(bytes: ByteArray): HandleReleaseRecordWire {
            require(bytes.size == ENCODED_SIZE_BYTES) {
                "invalid wire byte length ${bytes.size}"
            }
            val buffer = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
            val value = HandleReleaseRecordWire(
                handle = buffer.long,
            )
            check(!buffer.hasRemaining())
            return value
        }

        private const val UINT32_MAX: Long = 0xFFFF_FFFFL
    }
}
