/*
 * Asks the server to change one faction relation. The codec writes the entity id and four UTF
 * strings. On the server thread, handle runs NpcFactionEditorService.handleSetRelation with the
 * payload and context.
 */
package cn.velvatec.npc.network.editor.faction

import cn.velvatec.npc.server.editor.NpcFactionEditorService
import net.minecraft.network.RegistryFriendlyByteBuf
import net.minecraft.network.codec.StreamCodec
import net.minecraft.network.protocol.common.custom.CustomPacketPayload
import net.minecraft.resources.ResourceLocation
import net.neoforged.neoforge.network.handling.IPayloadContext

/** Client-to-server request to set a faction's relation to players (targetKind "player") or to another faction (targetKind "faction"). */
data class C2SSetFactionRelationPayload(
    val entityId: Int,
    val sourceFactionId: String,
    val targetKind: String,
    val targetFactionId: String,
    val relation: String,
) : CustomPacketPayload {
    override fun type(): CustomPacketPayload.Type<out CustomPacketPayload> = TYPE

    companion object {
        val TYPE: CustomPacketPayload.Type<C2SSetFactionRelationPayload> =
            CustomPacketPayload.Type(ResourceLocation.fromNamespaceAndPath("dbe_npc", "faction/set_relation"))

        val STREAM_CODEC: StreamCodec<RegistryFriendlyByteBuf, C2SSetFactionRelationPayload> = StreamCodec.of(
            { buf, value ->
                buf.writeVarInt(value.entityId)
                // All four strings have the same type, so only their position tells them apart:
                // source faction, target kind, target faction, relation.
                buf.writeUtf(value.sourceFactionId)
                buf.writeUtf(value.targetKind)
                buf.writeUtf(value.targetFactionId)
                // Decode calls the constructor positionally, so the strings come back in
                // declaration order. targetFactionId is still written and read when the target
                // kind is player.
                buf.writeUtf(value.relation)
            },
            { buf -> C2SSetFactionRelationPayload(buf.readVarInt(), buf.readUtf(), buf.readUtf(), buf.readUtf(), buf.readUtf()) },
        )

        fun handle(payload: C2SSetFactionRelationPayload, context: IPayloadContext) {
            // The handler passes the payload and context straight to the service on the server
            // thread, without checking the sender here.
            context.enqueueWork { NpcFactionEditorService.handleSetRelation(payload, context) }
        }
    }
}
