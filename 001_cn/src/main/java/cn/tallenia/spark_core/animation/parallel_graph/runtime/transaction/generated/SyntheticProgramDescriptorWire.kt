/*
 * Defines a fixed 128-byte little-endian record and converts it to and from bytes. The constructor
 * checks the three narrow header fields. encodeLittleEndian writes every field in declaration
 * order, and decodeLittleEndian reads them back in that same order, so the two methods must change
 * together for a round trip to give an equal value.
 */
package cn.tallenia.spark_core.animation.parallel_graph.runtime.transaction.generated

import java.nio.ByteBuffer
import java.nio.ByteOrder

public data class SyntheticProgramDescriptorWire(
    val flags: Int,
    val reservedU16: Int,
    val reservedU32: Long,
    val prePoseSectionsOffset: Long,
    val queryPayloadOffset: Long,
    val queryPayloadLength: Long,
    val queryHostSnapshotGeneration: Long,
    val queryWorldGeneration: Long,
    val rigMirrorSectionsOffset: Long,
    val rigPayloadOffset: Long,
    val rigPayloadLength: Long,
    val rigHostSnapshotGeneration: Long,
    val rigWorldGeneration: Long,
    val finalizeSectionsOffset: Long,
    val terminalPayloadOffset: Long,
    val terminalPayloadLength: Long,
    val semanticInputOffset: Long,
    val semanticInputLength: Long
) {
    init {
        // flags and reservedU16 each take two bytes, so they must fall in 0..65535. reservedU32
        // takes four bytes, so it must fall in 0..4294967295.
        require(flags in 0..UShort.MAX_VALUE.toInt())
        require(reservedU16 in 0..UShort.MAX_VALUE.toInt())
        require(reservedU32 in 0..UINT32_MAX)
    }

    public fun encodeLittleEndian(): ByteArray {
        // The layout is 2 + 2 + 4 header bytes followed by 15 longs of 8 bytes each, giving 8 +
        // 120 = 128 bytes, which is exactly ENCODED_SIZE_BYTES.
        val buffer = ByteBuffer.allocate(ENCODED_SIZE_BYTES).order(ByteOrder.LITTLE_ENDIAN)
        // toShort keeps only the low 16 bits, so flags 65535 is written as FF FF and decodes back
        // to 65535 through the 0xFFFF mask.
        buffer.putShort(flags.toShort())
        buffer.putShort(reservedU16.toShort())
        buffer.putInt(reservedU32.toInt())
        // The Long fields are written as-is with no range check, so negative values round-trip
        // unchanged.
        buffer.putLong(prePoseSectionsOffset)
        buffer.putLong(queryPayloadOffset)
        buffer.putLong(queryPayloadLength)
        buffer.putLong(queryHostSnapshotGeneration)
        buffer.putLong(queryWorldGeneration)
        buffer.putLong(rigMirrorSectionsOffset)
        buffer.putLong(rigPayloadOffset)
        buffer.putLong(rigPayloadLength)
        buffer.putLong(rigHostSnapshotGeneration)
        buffer.putLong(rigWorldGeneration)
        buffer.putLong(finalizeSectionsOffset)
        buffer.putLong(terminalPayloadOffset)
        buffer.putLong(terminalPayloadLength)
        buffer.putLong(semanticInputOffset)
        buffer.putLong(semanticInputLength)
        return buffer.array()
    }

    public companion object {
        public const val ENCODED_SIZE_BYTES: Int = 128
        private const val UINT32_MAX = 0xFFFFFFFFL

        public fun decodeLittleEndian(bytes: ByteArray): SyntheticProgramDescriptorWire {
            // An exact length is required so that every fixed-size read below stays in bounds.
            require(bytes.size == ENCODED_SIZE_BYTES) { "invalid wire byte length ${bytes.size}" }
            val buffer = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
            val value = SyntheticProgramDescriptorWire(
                flags = buffer.short.toInt() and 0xFFFF,
                reservedU16 = buffer.short.toInt() and 0xFFFF,
                reservedU32 = buffer.int.toLong() and 0xFFFFFFFFL,
                prePoseSectionsOffset = buffer.long,
                queryPayloadOffset = buffer.long,
                queryPayloadLength = buffer.long,
                queryHostSnapshotGeneration = buffer.long,
                queryWorldGeneration = buffer.long,
                rigMirrorSectionsOffset = buffer.long,
                rigPayloadOffset = buffer.long,
                rigPayloadLength = buffer.long,
                rigHostSnapshotGeneration = buffer.long,
                rigWorldGeneration = buffer.long,
                finalizeSectionsOffset = buffer.long,
                terminalPayloadOffset = buffer.long,
                terminalPayloadLength = buffer.long,
                semanticInputOffset = buffer.long,
                semanticInputLength = buffer.long
            )
            // Confirms that the reads above consumed all 128 bytes.
            check(!buffer.hasRemaining())
            return value
        }
    }
}
