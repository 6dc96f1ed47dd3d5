package cn.velvatec.npc.network.editor.basic

import io.netty.buffer.ByteBuf
import net.minecraft.network.codec.ByteBufCodecs
import net.minecraft.network.codec.StreamCodec

/** One selectable model: the model index string and the name shown for it. */
data class NpcModelOptionPayload(
    val modelIndex: String,
    val displayName: String,
) {
    companion object {
        /**
         * Wire order is modelIndex, then displayName, as two UTF-8 strings. Both sides use this
         * one codec, so reordering the pairs changes the format for sender and reader together.
         */
        val STREAM_CODEC: StreamCodec<ByteBuf, NpcModelOptionPayload> = StreamCodec.composite(
            ByteBufCodecs.STRING_UTF8, NpcModelOptionPayload::modelIndex,
            ByteBufCodecs.STRING_UTF8, NpcModelOptionPayload::displayName,
            ::NpcModelOptionPayload,
        )
    }
}
