/*
 * Holds one instance rebind record as a fixed 72-byte little-endian layout and converts it to and
 * from bytes. The constructor checks that the narrow unsigned fields fit their wire widths, so
 * both building and decoding reject out-of-range values. decodeLittleEndian reads the fields in
 * the same order that encodeLittleEndian writes them.
 */
package cn.tallenia.spark_core.animation.parallel_graph.runtime.transaction.generated

import java.nio.ByteBuffer
import java.nio.ByteOrder

data class InstanceRebindRecordWire(
    val instanceHandle: Long,
    val expectedStateGeneration: Long,
    val expectedSkeletonHandle: Long,
    val expectedClipSetHandle: Long,
    val expectedModelBindingHandle: Long,
    val replacementSkeletonHandle: Long,
    val replacementClipSetHandle: Long,
    val replacementModelBindingHandle: Long,
    val policy: Int,
    val reservedU8: Int,
    val reservedU16: Int,
    val reservedU32: Long,
) {
    /**
     * Int and Long carry unsigned wire fields here. Without these bounds, toByte, toShort and
     * toInt in encode would silently drop the high bits of an out-of-range value.
     */
    init {
        require(policy in 0..UByte.MAX_VALUE.toInt())
        require(reservedU8 in 0..UByte.MAX_VALUE.toInt())
        require(reservedU16 in 0..UShort.MAX_VALUE.toInt())
        require(reservedU32 in 0..UINT32_MAX)
    }

    /**
     * Writes eight 8-byte handles, then policy and reservedU8 as one byte each, reservedU16 as two
     * bytes and reservedU32 as four bytes, for 64+1+1+2+4 = 72 bytes.
     */
    fun encodeLittleEndian(): ByteArray {
        val buffer = ByteBuffer.allocate(ENCODED_SIZE_BYTES).order(ByteOrder.LITTLE_ENDIAN)
        buffer.putLong(instanceHandle)
        buffer.putLong(expectedStateGeneration)
        buffer.putLong(expectedSkeletonHandle)
        buffer.putLong(expectedClipSetHandle)
        buffer.putLong(expectedModelBindingHandle)
        buffer.putLong(replacementSkeletonHandle)
        buffer.putLong(replacementClipSetHandle)
        buffer.putLong(replacementModelBindingHandle)
        buffer.put(policy.toByte())
        buffer.put(reservedU8.toByte())
        buffer.putShort(reservedU16.toShort())
        // toInt keeps the low 32 bits, so 4_294_967_295 is written as the bytes ff ff ff ff.
        buffer.putInt(reservedU32.toInt())
        return buffer.array()
    }

    companion object {
        const val ENCODED_SIZE_BYTES = 72
        private const val UINT32_MAX = 4_294_967_295L

        fun decodeLittleEndian(bytes: ByteArray): InstanceRebindRecordWire {
            require(bytes.size == ENCODED_SIZE_BYTES) { "invalid wire byte length ${bytes.size}" }
            val buffer = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
            // The masks undo sign extension, so a byte 0xff reads as 255 rather than -1 and the
            // init checks pass.
            val wire = InstanceRebindRecordWire(
                instanceHandle = buffer.getLong(),
                expectedStateGeneration = buffer.getLong(),
                expectedSkeletonHandle = buffer.getLong(),
                expectedClipSetHandle = buffer.getLong(),
                expectedModelBindingHandle = buffer.getLong(),
                replacementSkeletonHandle = buffer.getLong(),
                replacementClipSetHandle = buffer.getLong(),
                replacementModelBindingHandle = buffer.getLong(),
                policy = buffer.get().toInt() and 0xff,
                reservedU8 = buffer.get().toInt() and 0xff,
                reservedU16 = buffer.short.toInt() and 0xffff,
                reservedU32 = buffer.int.toLong() and 0xffff_ffffL,
            )
            // Confirms that the reads consumed exactly the 72 bytes checked above.
            check(!buffer.hasRemaining())
            return wire
        }
    }
}
