/*
 * Removes the sending player's animation graph binding on request. The codec carries only a
 * var-int entity id. handle runs on the main thread, calls
 * PlayerAnimationGraphBindingEditorService.unbind, and turns the result into an
 * S2CPlayerAnimationGraphUnbindResultPayload that is sent to one or many players.
 */
package cn.velvatec.npc.network.editor.player

import cn.velvatec.npc.server.editor.PlayerAnimationGraphBindingEditorService
import net.minecraft.network.RegistryFriendlyByteBuf
import net.minecraft.network.codec.StreamCodec
import net.minecraft.network.protocol.common.custom.CustomPacketPayload
import net.minecraft.resources.ResourceLocation
import net.minecraft.server.level.ServerPlayer
import net.neoforged.neoforge.network.PacketDistributor
import net.neoforged.neoforge.network.handling.IPayloadContext

/**
 * Client-to-server request to remove the sending player's animation graph binding. A success is
 * told to everyone tracking the player (their clients stop its graph too), a refusal only to the
 * sender.
 */
data class C2SUnbindPlayerAnimationGraphPayload(val entityId: Int) : CustomPacketPayload {
    override fun type(): CustomPacketPayload.Type<out CustomPacketPayload> = TYPE

    companion object {
        val TYPE: CustomPacketPayload.Type<C2SUnbindPlayerAnimationGraphPayload> =
            CustomPacketPayload.Type(ResourceLocation.fromNamespaceAndPath("dbe_npc", "player_editor/unbind_animation_graph"))

        val STREAM_CODEC: StreamCodec<RegistryFriendlyByteBuf, C2SUnbindPlayerAnimationGraphPayload> = StreamCodec.of(
            { buf, value -> buf.writeVarInt(value.entityId) },
            { buf -> C2SUnbindPlayerAnimationGraphPayload(buf.readVarInt()) },
        )

        fun handle(payload: C2SUnbindPlayerAnimationGraphPayload, context: IPayloadContext) {
            context.enqueueWork {
                // Without a ServerPlayer the request is dropped silently, with no reply of either
                // kind.
                val player = context.player() as? ServerPlayer ?: return@enqueueWork
                val result = PlayerAnimationGraphBindingEditorService.unbind(player, payload.entityId)
                // One reply object serves both branches below; only its audience depends on
                // result.ok.
                val reply = S2CPlayerAnimationGraphUnbindResultPayload.from(result)
                if (result.ok) {
                    // This call reaches every client tracking the player and the player too, so a
                    // single send updates both the editor and the observers.
                    PacketDistributor.sendToPlayersTrackingEntityAndSelf(player, reply)
                } else {
                    PacketDistributor.sendToPlayer(player, reply)
                }
            }
        }
    }
}
