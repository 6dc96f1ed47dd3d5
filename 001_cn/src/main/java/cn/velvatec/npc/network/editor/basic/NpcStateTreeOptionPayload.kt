/*
 * Describes one state tree option and its wire form. The codec writes five UTF-8 strings followed
 * by two one-byte booleans, and reads them back in the same order.
 */
package cn.velvatec.npc.network.editor.basic

import io.netty.buffer.ByteBuf
import net.minecraft.network.codec.ByteBufCodecs
import net.minecraft.network.codec.StreamCodec

/**
 * One bindable state tree with the package it belongs to; the flags mark the package's default
 * tree and the default package.
 */
data class NpcStateTreeOptionPayload(
    val id: String,
    val displayName: String,
    val packageId: String,
    val packageDisplayName: String,
    val packageEntryTree: String,
    val isDefaultTree: Boolean,
    val isDefaultPackage: Boolean,
) {
    /**
     * The codec is typed on plain ByteBuf, so it can also be nested inside composite codecs over
     * RegistryFriendlyByteBuf.
     */
    companion object {
        // Same field order as the inline list in S2COpenNpcBasicEditorPayload: five strings, then
        // the two flags.
        val STREAM_CODEC: StreamCodec<ByteBuf, NpcStateTreeOptionPayload> =
            object : StreamCodec<ByteBuf, NpcStateTreeOptionPayload> {
                // STRING_UTF8 writes each string with a VarInt length prefix, so even an empty
                // packageEntryTree costs one byte.
                override fun encode(buf: ByteBuf, value: NpcStateTreeOptionPayload) {
                    ByteBufCodecs.STRING_UTF8.encode(buf, value.id)
                    ByteBufCodecs.STRING_UTF8.encode(buf, value.displayName)
                    ByteBufCodecs.STRING_UTF8.encode(buf, value.packageId)
                    ByteBufCodecs.STRING_UTF8.encode(buf, value.packageDisplayName)
                    ByteBufCodecs.STRING_UTF8.encode(buf, value.packageEntryTree)
                    // BOOL writes one byte per flag, after all five strings.
                    ByteBufCodecs.BOOL.encode(buf, value.isDefaultTree)
                    ByteBufCodecs.BOOL.encode(buf, value.isDefaultPackage)
                }

                // Named arguments are evaluated in the order written, so this order, not the
                // constructor's, is the read order. It matches encode.
                override fun decode(buf: ByteBuf) = NpcStateTreeOptionPayload(
                    id = ByteBufCodecs.STRING_UTF8.decode(buf),
                    displayName = ByteBufCodecs.STRING_UTF8.decode(buf),
                    packageId = ByteBufCodecs.STRING_UTF8.decode(buf),
                    packageDisplayName = ByteBufCodecs.STRING_UTF8.decode(buf),
                    packageEntryTree = ByteBufCodecs.STRING_UTF8.decode(buf),
                    isDefaultTree = ByteBufCodecs.BOOL.decode(buf),
                    isDefaultPackage = ByteBufCodecs.BOOL.decode(buf),
                )
            }
    }
}
