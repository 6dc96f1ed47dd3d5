/*
 * Asks the server to delete a faction. The codec writes the entity id, then the faction id and the
 * replacement id as UTF strings. On the server thread, handle runs
 * NpcFactionEditorService.handleDeleteFaction.
 */
package cn.velvatec.npc.network.editor.faction

import cn.velvatec.npc.server.editor.NpcFactionEditorService
import net.minecraft.network.RegistryFriendlyByteBuf
import net.minecraft.network.codec.StreamCodec
import net.minecraft.network.protocol.common.custom.CustomPacketPayload
import net.minecraft.resources.ResourceLocation
import net.neoforged.neoforge.network.handling.IPayloadContext

/** Client-to-server request to delete a faction; its NPCs move to replacementFactionId. */
data class C2SDeleteFactionPayload(
    val entityId: Int,
    val factionId: String,
    val replacementFactionId: String,
) : CustomPacketPayload {
    override fun type(): CustomPacketPayload.Type<out CustomPacketPayload> = TYPE

    companion object {
        val TYPE: CustomPacketPayload.Type<C2SDeleteFactionPayload> =
            CustomPacketPayload.Type(ResourceLocation.fromNamespaceAndPath("dbe_npc", "faction/delete"))

        val STREAM_CODEC: StreamCodec<RegistryFriendlyByteBuf, C2SDeleteFactionPayload> = StreamCodec.of(
            { buf, value ->
                buf.writeVarInt(value.entityId)
                // Both ids are plain strings written in the same order on both sides. Decode's
                // second readUtf is therefore always taken as factionId and its third as the
                // replacement.
                buf.writeUtf(value.factionId)
                buf.writeUtf(value.replacementFactionId)
            },
            { buf -> C2SDeleteFactionPayload(buf.readVarInt(), buf.readUtf(), buf.readUtf()) },
        )

        fun handle(payload: C2SDeleteFactionPayload, context: IPayloadContext) {
            // The payload and context go to the service unchanged.
            context.enqueueWork { NpcFactionEditorService.handleDeleteFaction(payload, context) }
        }
    }
}
