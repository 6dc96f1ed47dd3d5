/*
 * Asks the server to open the basic editor. The codec carries only the entity id as a VarInt, and
 * handle passes it with the sending player to NpcBasicEditorService.openEditor on the server
 * thread.
 */
package cn.velvatec.npc.network.editor.basic

import cn.velvatec.npc.server.editor.NpcBasicEditorService
import net.minecraft.network.RegistryFriendlyByteBuf
import net.minecraft.network.codec.StreamCodec
import net.minecraft.network.protocol.common.custom.CustomPacketPayload
import net.minecraft.resources.ResourceLocation
import net.minecraft.server.level.ServerPlayer
import net.neoforged.neoforge.network.handling.IPayloadContext

/** Client-to-server request to open the basic editor of one NPC; the server answers with S2COpenNpcBasicEditorPayload. */
data class C2SOpenNpcBasicEditorPayload(val entityId: Int) : CustomPacketPayload {
    override fun type(): CustomPacketPayload.Type<out CustomPacketPayload> = TYPE

    companion object {
        val TYPE: CustomPacketPayload.Type<C2SOpenNpcBasicEditorPayload> =
            CustomPacketPayload.Type(ResourceLocation.fromNamespaceAndPath("dbe_npc", "editor/request_open"))

        val STREAM_CODEC: StreamCodec<RegistryFriendlyByteBuf, C2SOpenNpcBasicEditorPayload> = StreamCodec.of(
            { buf, value -> buf.writeVarInt(value.entityId) },
            { buf -> C2SOpenNpcBasicEditorPayload(buf.readVarInt()) },
        )

        fun handle(payload: C2SOpenNpcBasicEditorPayload, context: IPayloadContext) {
            context.enqueueWork {
                // A sender that is not a ServerPlayer ends the task quietly, with no editor opened
                // and no reply.
                val player = context.player() as? ServerPlayer ?: return@enqueueWork
                // Only the id travels on, not the payload, so a field added to this payload would
                // not reach openEditor.
                NpcBasicEditorService.openEditor(player, payload.entityId)
            }
        }
    }
}
