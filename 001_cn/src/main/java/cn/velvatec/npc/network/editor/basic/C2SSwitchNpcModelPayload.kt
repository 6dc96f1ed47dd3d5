/*
 * Requests a model switch and replies to it. The codec carries the entity id and the model index.
 * On the server thread, handle runs NpcBasicEditorService.switchNpcModel and copies the result
 * fields into a reply to the sender.
 */
package cn.velvatec.npc.network.editor.basic

import cn.velvatec.npc.server.editor.NpcBasicEditorService
import net.minecraft.network.RegistryFriendlyByteBuf
import net.minecraft.network.codec.StreamCodec
import net.minecraft.network.protocol.common.custom.CustomPacketPayload
import net.minecraft.resources.ResourceLocation
import net.minecraft.server.level.ServerPlayer
import net.neoforged.neoforge.network.PacketDistributor
import net.neoforged.neoforge.network.handling.IPayloadContext

/** Client-to-server request to switch one NPC to another model; always answered with S2CNpcModelSwitchResultPayload. */
data class C2SSwitchNpcModelPayload(val entityId: Int, val modelIndex: String) : CustomPacketPayload {
    override fun type(): CustomPacketPayload.Type<out CustomPacketPayload> = TYPE

    companion object {
        val TYPE: CustomPacketPayload.Type<C2SSwitchNpcModelPayload> =
            CustomPacketPayload.Type(ResourceLocation.fromNamespaceAndPath("dbe_npc", "editor/switch_model"))

        /**
         * writeUtf and readUtf without a limit use the library's default maximum string length, so
         * a longer modelIndex fails to encode.
         */
        val STREAM_CODEC: StreamCodec<RegistryFriendlyByteBuf, C2SSwitchNpcModelPayload> = StreamCodec.of(
            { buf, value -> buf.writeVarInt(value.entityId); buf.writeUtf(value.modelIndex) },
            { buf -> C2SSwitchNpcModelPayload(buf.readVarInt(), buf.readUtf()) },
        )

        fun handle(payload: C2SSwitchNpcModelPayload, context: IPayloadContext) {
            context.enqueueWork {
                val player = context.player() as? ServerPlayer ?: return@enqueueWork
                val result = NpcBasicEditorService.switchNpcModel(player, payload)
                // The reply takes entityId and modelIndex from the service result, not from the
                // request, so the client sees the values the server settled on.
                PacketDistributor.sendToPlayer(
                    player,
                    S2CNpcModelSwitchResultPayload(result.entityId, result.ok, result.message, result.modelIndex),
                )
            }
        }
    }
}
