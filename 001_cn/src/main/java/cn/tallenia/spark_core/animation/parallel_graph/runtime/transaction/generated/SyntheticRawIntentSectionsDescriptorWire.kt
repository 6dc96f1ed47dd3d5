/*
 * Encodes and decodes a fixed 64-byte little-endian descriptor that gives the offset, record count
 * and record stride of three record sections, plus a payload offset and length. The constructor
 * enforces the unsigned 32-bit range on counts and strides. The encoder writes the fields in
 * declaration order. The decoder reads them back in that same order, so changing the order in one
 * place requires changing it in the other.
 */
package cn.tallenia.spark_core.animation.parallel_graph.runtime.transaction.generated

import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * 合成 section descriptor 的 64 字节小端线格式编解码。
 */
internal data class SyntheticRawIntentSectionsDescriptorWire(
    val parameterRecordsOffset: Long,
    val parameterRecordCount: Long,
    val parameterRecordStride: Long,
    val commandRecordsOffset: Long,
    val commandRecordCount: Long,
    val commandRecordStride: Long,
    val postPoseRecordsOffset: Long,
    val postPoseRecordCount: Long,
    val postPoseRecordStride: Long,
    val payloadOffset: Long,
    val payloadLength: Long,
) {
    /**
     * Counts and strides are stored as 4-byte unsigned values, so they must lie in 0..4294967295;
     * the offsets and the payload fields accept any Long.
     */
    init {
        require(parameterRecordCount in 0..UINT32_MAX)
        require(parameterRecordStride in 0..UINT32_MAX)
        require(commandRecordCount in 0..UINT32_MAX)
        require(commandRecordStride in 0..UINT32_MAX)
        require(postPoseRecordCount in 0..UINT32_MAX)
        require(postPoseRecordStride in 0..UINT32_MAX)
    }

    fun encodeLittleEndian(): ByteArray {
        val buffer = ByteBuffer.allocate(ENCODED_SIZE_BYTES).order(ByteOrder.LITTLE_ENDIAN)
        buffer.putLong(parameterRecordsOffset)
        // toInt keeps only the low 32 bits, so 4294967295 is written as the bytes FF FF FF FF,
        // which the init check guarantees is the full value.
        buffer.putInt(parameterRecordCount.toInt())
        buffer.putInt(parameterRecordStride.toInt())
        buffer.putLong(commandRecordsOffset)
        buffer.putInt(commandRecordCount.toInt())
        buffer.putInt(commandRecordStride.toInt())
        buffer.putLong(postPoseRecordsOffset)
        buffer.putInt(postPoseRecordCount.toInt())
        buffer.putInt(postPoseRecordStride.toInt())
        buffer.putLong(payloadOffset)
        buffer.putLong(payloadLength)
        // Three 16-byte groups (8-byte offset, 4-byte count, 4-byte stride) plus two 8-byte fields
        // make 3*16 + 16 = 64 bytes, so the buffer is filled exactly.
        return buffer.array()
    }

    companion object {
        const val ENCODED_SIZE_BYTES: Int = 64
        private const val UINT32_MAX: Long = 0xFFFF_FFFFL

        fun decodeLittleEndian(bytes: ByteArray): SyntheticRawIntentSectionsDescriptorWire {
            require(bytes.size == ENCODED_SIZE_BYTES) {
                "invalid wire byte length ${bytes.size}"
            }
            val buffer = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
            // Masking with UINT32_MAX undoes sign extension, so stored bytes FF FF FF FF decode as
            // 4294967295 rather than -1 and pass the init range check.
            val decoded = SyntheticRawIntentSectionsDescriptorWire(
                parameterRecordsOffset = buffer.long,
                parameterRecordCount = buffer.int.toLong() and UINT32_MAX,
                parameterRecordStride = buffer.int.toLong() and UINT32_MAX,
                commandRecordsOffset = buffer.long,
                commandRecordCount = buffer.int.toLong() and UINT32_MAX,
                commandRecordStride = buffer.int.toLong() and UINT32_MAX,
                postPoseRecordsOffset = buffer.long,
                postPoseRecordCount = buffer.int.toLong() and UINT32_MAX,
                postPoseRecordStride = buffer.int.toLong() and UINT32_MAX,
                payloadOffset = buffer.long,
                payloadLength = buffer.long,
            )
            // The reads above consume exactly 64 bytes, so nothing should be left over.
            check(!buffer.hasRemaining())
            return decoded
        }
    }
}
