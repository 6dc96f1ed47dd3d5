package cn.tallenia.spark_core.sync

import io.netty.buffer.ByteBuf
import net.minecraft.network.codec.StreamCodec

/**
 * What a [SyncerType] needs to find the same object on the other side, e.g. an entity id.
 */
sealed interface SyncData {
    companion object {
        /**
         * Encoder and decoder must agree on this kind byte. A new SyncData subtype needs a branch
         * in both.
         */
        private const val INT: Int = 0

        /** A kind tag, then the data. */
        @JvmStatic
        val STREAM_CODEC: StreamCodec<ByteBuf, SyncData> = StreamCodec.of(
            { buf, data ->
                when (data) {
                    is IntSyncData -> {
                        // writeByte keeps only the low 8 bits.
                        buf.writeByte(INT)
                        buf.writeInt(data.value)
                    }
                }
            },
            { buf ->
                when (val kind = buf.readByte().toInt()) {
                    // An unknown kind throws, which fails the whole decode.
                    INT -> IntSyncData(buf.readInt())
                    else -> throw IllegalArgumentException("unknown sync data kind $kind")
                }
            }
        )
    }
}

/** An int, e.g. an entity id. */
data class IntSyncData(val value: Int) : SyncData
