/*
 * Asks the server to create a faction. The codec writes the entity id as a VarInt, then the
 * faction id and shown name as UTF strings. On the server thread, handle runs
 * NpcFactionEditorService.handleCreateFaction.
 */
package cn.velvatec.npc.network.editor.faction

import cn.velvatec.npc.server.editor.NpcFactionEditorService
import net.minecraft.network.RegistryFriendlyByteBuf
import net.minecraft.network.codec.StreamCodec
import net.minecraft.network.protocol.common.custom.CustomPacketPayload
import net.minecraft.resources.ResourceLocation
import net.neoforged.neoforge.network.handling.IPayloadContext

/** Client-to-server request to create a faction; entityId names the NPC whose editor asked (or -1). */
data class C2SCreateFactionPayload(
    val entityId: Int,
    val factionId: String,
    val displayName: String,
) : CustomPacketPayload {
    override fun type(): CustomPacketPayload.Type<out CustomPacketPayload> = TYPE

    companion object {
        val TYPE: CustomPacketPayload.Type<C2SCreateFactionPayload> =
            CustomPacketPayload.Type(ResourceLocation.fromNamespaceAndPath("dbe_npc", "faction/create"))

        /**
         * An entity id of -1 costs five bytes as a VarInt, while small positive ids take one.
         */
        val STREAM_CODEC: StreamCodec<RegistryFriendlyByteBuf, C2SCreateFactionPayload> = StreamCodec.of(
            { buf, value ->
                buf.writeVarInt(value.entityId)
                buf.writeUtf(value.factionId)
                buf.writeUtf(value.displayName)
            },
            { buf -> C2SCreateFactionPayload(buf.readVarInt(), buf.readUtf(), buf.readUtf()) },
        )

        fun handle(payload: C2SCreateFactionPayload, context: IPayloadContext) {
            // The whole context goes to the service, and this handler does not check the sender.
            context.enqueueWork { NpcFactionEditorService.handleCreateFaction(payload, context) }
        }
    }
}
