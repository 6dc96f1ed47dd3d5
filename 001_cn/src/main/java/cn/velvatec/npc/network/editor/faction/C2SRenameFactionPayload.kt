/*
 * Asks the server to change a faction's shown name. The codec writes the entity id as a VarInt,
 * then the faction id and new name as UTF strings. On the server thread, handle runs
 * NpcFactionEditorService.handleRenameFaction.
 */
package cn.velvatec.npc.network.editor.faction

import cn.velvatec.npc.server.editor.NpcFactionEditorService
import net.minecraft.network.RegistryFriendlyByteBuf
import net.minecraft.network.codec.StreamCodec
import net.minecraft.network.protocol.common.custom.CustomPacketPayload
import net.minecraft.resources.ResourceLocation
import net.neoforged.neoforge.network.handling.IPayloadContext

/** Client-to-server request to change a faction's shown name. */
data class C2SRenameFactionPayload(
    val entityId: Int,
    val factionId: String,
    val displayName: String,
) : CustomPacketPayload {
    override fun type(): CustomPacketPayload.Type<out CustomPacketPayload> = TYPE

    companion object {
        val TYPE: CustomPacketPayload.Type<C2SRenameFactionPayload> =
            CustomPacketPayload.Type(ResourceLocation.fromNamespaceAndPath("dbe_npc", "faction/rename"))

        /**
         * Encode and decode share one order: VarInt entity id, faction id, then display name.
         * Swapping the two strings on one side only would rename using the wrong id.
         */
        val STREAM_CODEC: StreamCodec<RegistryFriendlyByteBuf, C2SRenameFactionPayload> = StreamCodec.of(
            { buf, value ->
                buf.writeVarInt(value.entityId)
                buf.writeUtf(value.factionId)
                buf.writeUtf(value.displayName)
            },
            { buf -> C2SRenameFactionPayload(buf.readVarInt(), buf.readUtf(), buf.readUtf()) },
        )

        fun handle(payload: C2SRenameFactionPayload, context: IPayloadContext) {
            // This runs on the server thread, and the payload and context go to the service as
            // received.
            context.enqueueWork { NpcFactionEditorService.handleRenameFaction(payload, context) }
        }
    }
}
