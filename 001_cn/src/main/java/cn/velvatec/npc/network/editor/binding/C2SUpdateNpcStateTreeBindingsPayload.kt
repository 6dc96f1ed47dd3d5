/*
 * Sends the full, ordered list of state tree ids for one NPC to the server. writeIdList and
 * readIdList frame the list as a VarInt count followed by UTF strings. On the server thread,
 * handle passes the payload and context to NpcBindingEditorService.handleStateTrees.
 */
package cn.velvatec.npc.network.editor.binding

import cn.velvatec.npc.server.editor.NpcBindingEditorService
import net.minecraft.network.RegistryFriendlyByteBuf
import net.minecraft.network.codec.StreamCodec
import net.minecraft.network.protocol.common.custom.CustomPacketPayload
import net.minecraft.resources.ResourceLocation
import net.neoforged.neoforge.network.handling.IPayloadContext

/**
 * Client-to-server request to replace the state trees bound to one NPC entity (the full list of
 * tree ids, in order).
 */
data class C2SUpdateNpcStateTreeBindingsPayload(
    val entityId: Int,
    val stateTrees: List<String>,
) : CustomPacketPayload {
    override fun type(): CustomPacketPayload.Type<out CustomPacketPayload> = TYPE

    companion object {
        val TYPE: CustomPacketPayload.Type<C2SUpdateNpcStateTreeBindingsPayload> =
            CustomPacketPayload.Type(ResourceLocation.fromNamespaceAndPath("dbe_npc", "npc_editor/update_state_tree_bindings"))

        val STREAM_CODEC: StreamCodec<RegistryFriendlyByteBuf, C2SUpdateNpcStateTreeBindingsPayload> = StreamCodec.of(
            { buf, value -> buf.writeVarInt(value.entityId); writeIdList(buf, value.stateTrees) },
            { buf -> C2SUpdateNpcStateTreeBindingsPayload(buf.readVarInt(), readIdList(buf)) },
        )

        /** Runs the binding change on the main server thread. */
        fun handle(payload: C2SUpdateNpcStateTreeBindingsPayload, context: IPayloadContext) {
            context.enqueueWork { NpcBindingEditorService.handleStateTrees(payload, context) }
        }
    }
}

/**
 * An empty list writes just a count of zero.
 */
internal fun writeIdList(buf: RegistryFriendlyByteBuf, ids: List<String>) {
    buf.writeVarInt(ids.size)
    ids.forEach { buf.writeUtf(it) }
}

internal fun readIdList(buf: RegistryFriendlyByteBuf): List<String> {
    val size = buf.readVarInt()
    // Each id costs at least one byte for its length prefix, so a count above the bytes left
    // cannot be valid. For example, a count of 1000 with 10 bytes left throws before any string is
    // read, and so does a negative count.
    require(size in 0..buf.readableBytes()) { "Id list size $size out of range" }
    return List(size) { buf.readUtf() }
}
