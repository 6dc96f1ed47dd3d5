/*
 * Asks the server to switch the sending player's model and sends back the outcome. The request is
 * a var-int entity id and a UTF model index string. handle runs on the main thread, passes both to
 * PlayerBasicEditorService.switchPlayerModel, and wraps the result in
 * S2CPlayerModelSwitchResultPayload.
 */
package cn.velvatec.npc.network.editor.player

import cn.velvatec.npc.server.editor.PlayerBasicEditorService
import net.minecraft.network.RegistryFriendlyByteBuf
import net.minecraft.network.codec.StreamCodec
import net.minecraft.network.protocol.common.custom.CustomPacketPayload
import net.minecraft.resources.ResourceLocation
import net.minecraft.server.level.ServerPlayer
import net.neoforged.neoforge.network.PacketDistributor
import net.neoforged.neoforge.network.handling.IPayloadContext

/** Client-to-server request to switch the sending player's model; always answered with S2CPlayerModelSwitchResultPayload. */
data class C2SSwitchPlayerModelPayload(val entityId: Int, val modelIndex: String) : CustomPacketPayload {
    override fun type(): CustomPacketPayload.Type<out CustomPacketPayload> = TYPE

    companion object {
        val TYPE: CustomPacketPayload.Type<C2SSwitchPlayerModelPayload> =
            CustomPacketPayload.Type(ResourceLocation.fromNamespaceAndPath("dbe_npc", "player_editor/switch_model"))

        val STREAM_CODEC: StreamCodec<RegistryFriendlyByteBuf, C2SSwitchPlayerModelPayload> = StreamCodec.of(
            { buf, value -> buf.writeVarInt(value.entityId); buf.writeUtf(value.modelIndex) },
            { buf -> C2SSwitchPlayerModelPayload(buf.readVarInt(), buf.readUtf()) },
        )

        fun handle(payload: C2SSwitchPlayerModelPayload, context: IPayloadContext) {
            context.enqueueWork {
                // If the context's player is not a ServerPlayer, handling ends here and no reply
                // is sent.
                val player = context.player() as? ServerPlayer ?: return@enqueueWork
                val result = PlayerBasicEditorService.switchPlayerModel(player, payload)
                // The reply goes only to the requesting player, not to other players tracking
                // them, whatever the result.
                PacketDistributor.sendToPlayer(player, S2CPlayerModelSwitchResultPayload.from(result))
            }
        }
    }
}
