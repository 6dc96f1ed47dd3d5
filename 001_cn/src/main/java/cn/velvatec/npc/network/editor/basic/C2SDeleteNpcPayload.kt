/*
 * Carries one NPC id to the server, where NpcBasicEditorService.handleDelete runs on the server
 * thread.
 */
package cn.velvatec.npc.network.editor.basic

import cn.velvatec.npc.server.editor.NpcBasicEditorService
import net.minecraft.network.RegistryFriendlyByteBuf
import net.minecraft.network.codec.StreamCodec
import net.minecraft.network.protocol.common.custom.CustomPacketPayload
import net.minecraft.resources.ResourceLocation
import net.neoforged.neoforge.network.handling.IPayloadContext

/** Client-to-server request to delete one NPC from the world. */
data class C2SDeleteNpcPayload(val entityId: Int) : CustomPacketPayload {
    override fun type(): CustomPacketPayload.Type<out CustomPacketPayload> = TYPE

    companion object {
        val TYPE: CustomPacketPayload.Type<C2SDeleteNpcPayload> =
            CustomPacketPayload.Type(ResourceLocation.fromNamespaceAndPath("dbe_npc", "editor/delete_npc"))

        /**
         * The id is a VarInt in both directions, and encode and decode each touch just that one
         * value.
         */
        val STREAM_CODEC: StreamCodec<RegistryFriendlyByteBuf, C2SDeleteNpcPayload> = StreamCodec.of(
            { buf, value -> buf.writeVarInt(value.entityId) },
            { buf -> C2SDeleteNpcPayload(buf.readVarInt()) },
        )

        fun handle(payload: C2SDeleteNpcPayload, context: IPayloadContext) {
            // Unlike the open request, this handler does not resolve the player itself. The whole
            // context goes to the service, which can read the sender from it.
            context.enqueueWork { NpcBasicEditorService.handleDelete(payload, context) }
        }
    }
}
