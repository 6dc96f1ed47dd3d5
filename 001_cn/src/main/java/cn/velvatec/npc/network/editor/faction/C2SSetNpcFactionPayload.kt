/*
 * Carries a client's choice of faction for one NPC to the server. The codec writes the entity id
 * as a var-int and the faction id as a UTF string, then reads them back in the same order. handle
 * defers the work to NpcFactionEditorService on the main thread.
 */
package cn.velvatec.npc.network.editor.faction

import cn.velvatec.npc.server.editor.NpcFactionEditorService
import net.minecraft.network.RegistryFriendlyByteBuf
import net.minecraft.network.codec.StreamCodec
import net.minecraft.network.protocol.common.custom.CustomPacketPayload
import net.minecraft.resources.ResourceLocation
import net.neoforged.neoforge.network.handling.IPayloadContext

/** Client-to-server request to put one NPC into an existing faction. */
data class C2SSetNpcFactionPayload(
    val entityId: Int,
    val factionId: String,
) : CustomPacketPayload {
    override fun type(): CustomPacketPayload.Type<out CustomPacketPayload> = TYPE

    companion object {
        val TYPE: CustomPacketPayload.Type<C2SSetNpcFactionPayload> =
            CustomPacketPayload.Type(ResourceLocation.fromNamespaceAndPath("dbe_npc", "faction/set_npc_faction"))

        /**
         * Reader and writer must keep the same field order, or the faction id would be read from
         * the wrong bytes.
         */
        val STREAM_CODEC: StreamCodec<RegistryFriendlyByteBuf, C2SSetNpcFactionPayload> = StreamCodec.of(
            { buf, value -> buf.writeVarInt(value.entityId); buf.writeUtf(value.factionId) },
            { buf -> C2SSetNpcFactionPayload(buf.readVarInt(), buf.readUtf()) },
        )

        fun handle(payload: C2SSetNpcFactionPayload, context: IPayloadContext) {
            // enqueueWork runs the service call on the main thread, not on the network thread that
            // decoded the packet.
            context.enqueueWork { NpcFactionEditorService.handleSetFaction(payload, context) }
        }
    }
}
