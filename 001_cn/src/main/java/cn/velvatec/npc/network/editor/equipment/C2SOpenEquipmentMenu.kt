/*
 * Carries one entity id to the server, where NpcEquipmentMenuService.handle runs on the server
 * thread with the payload and context.
 */
package cn.velvatec.npc.network.editor.equipment

import cn.velvatec.npc.server.editor.NpcEquipmentMenuService
import net.minecraft.network.RegistryFriendlyByteBuf
import net.minecraft.network.codec.StreamCodec
import net.minecraft.network.protocol.common.custom.CustomPacketPayload
import net.minecraft.resources.ResourceLocation
import net.neoforged.neoforge.network.handling.IPayloadContext

/** Client-to-server request to open the equipment menu of one NPC for the sender. */
data class C2SOpenEquipmentMenu(val entityId: Int) : CustomPacketPayload {
    override fun type(): CustomPacketPayload.Type<out CustomPacketPayload> = TYPE

    companion object {
        val TYPE: CustomPacketPayload.Type<C2SOpenEquipmentMenu> =
            CustomPacketPayload.Type(ResourceLocation.fromNamespaceAndPath("dbe_npc", "editor/open_equipment_menu"))

        /**
         * Only the id crosses the wire, as a VarInt, and the menu itself is not part of this
         * payload.
         */
        val STREAM_CODEC: StreamCodec<RegistryFriendlyByteBuf, C2SOpenEquipmentMenu> = StreamCodec.of(
            { buf, value -> buf.writeVarInt(value.entityId) },
            { buf -> C2SOpenEquipmentMenu(buf.readVarInt()) },
        )

        fun handle(payload: C2SOpenEquipmentMenu, context: IPayloadContext) {
            // The handler does not look up the sender; it passes the whole context to the service.
            context.enqueueWork { NpcEquipmentMenuService.handle(payload, context) }
        }
    }
}
