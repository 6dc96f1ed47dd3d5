/*
 * Converts an instance-creation record, an entity id and three handles, to and from a fixed
 * 32-byte little-endian layout. The fields sit at offsets 0, 8, 16 and 24 in declaration order,
 * and decoding reads them in that same order. There are no range checks because every field is a
 * full 64-bit value.
 */
package cn.tallenia.spark_core.animation.parallel_graph.runtime.transaction.generated

import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * 固定字节布局类型：`InstanceCreateRecordWire`。
 */
data class InstanceCreateRecordWire(
    val entityId: Long,
    val skeletonHandle: Long,
    val clipSetHandle: Long,
    val modelBindingHandle: Long,
) {
    /**
     * Reordering these puts would shift the offsets and break round-tripping with
     * decodeLittleEndian.
     */
    fun encodeLittleEndian(): ByteArray {
        val buffer = ByteBuffer.allocate(ENCODED_SIZE_BYTES).order(ByteOrder.LITTLE_ENDIAN)
        buffer.putLong(entityId)
        buffer.putLong(skeletonHandle)
        buffer.putLong(clipSetHandle)
        buffer.putLong(modelBindingHandle)
        return buffer.array()
    }

    companion object {
        const val ENCODED_SIZE_BYTES: Int = 32

        /**
         * A 31-byte or 33-byte array fails the size require with IllegalArgumentException before
         * any field is read.
         */
        fun decodeLittleEndian(bytes: ByteArray): InstanceCreateRecordWire {
            require(bytes.size == ENCODED_SIZE_BYTES) {
                "invalid wire byte length ${bytes.size}"
            }
            val buffer = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
            val value = InstanceCreateRecordWire(
                entityId = buffer.long,
                skeletonHandle = buffer.long,
                clipSetHandle = buffer.long,
                modelBindingHandle = buffer.long,
            )
            check(!buffer.hasRemaining())
            return value
        }

        private const val UINT32_MAX: Long = 0xFFFF_FFFFL
    }
}
