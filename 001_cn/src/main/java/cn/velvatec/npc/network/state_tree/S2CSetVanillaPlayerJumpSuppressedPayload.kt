/*
 * Carries the server's jump-suppression switch for a player to that player's client, where it is
 * stored in the client-side entry of PlayerVanillaJumpControl. The server's
 * PlayerSuppressionSwitch.set sends this payload on each call for a ServerPlayer, whether or not
 * the value changed. STREAM_CODEC writes one boolean, and handle applies it on the client's main
 * thread.
 */
package cn.velvatec.npc.network.state_tree

import cn.velvatec.npc.player.PlayerVanillaJumpControl
import net.minecraft.client.Minecraft
import net.minecraft.network.RegistryFriendlyByteBuf
import net.minecraft.network.codec.StreamCodec
import net.minecraft.network.protocol.common.custom.CustomPacketPayload
import net.minecraft.resources.ResourceLocation
import net.neoforged.neoforge.network.handling.IPayloadContext

/** Server-to-client switch of the local player's vanilla jump, mirrored from the server's PlayerVanillaJumpControl. */
data class S2CSetVanillaPlayerJumpSuppressedPayload(val suppressed: Boolean) : CustomPacketPayload {
    override fun type(): CustomPacketPayload.Type<out CustomPacketPayload> = TYPE

    companion object {
        val TYPE: CustomPacketPayload.Type<S2CSetVanillaPlayerJumpSuppressedPayload> =
            CustomPacketPayload.Type(ResourceLocation.fromNamespaceAndPath("dbe_npc", "state_tree/vanilla_jump_suppressed"))

        val STREAM_CODEC: StreamCodec<RegistryFriendlyByteBuf, S2CSetVanillaPlayerJumpSuppressedPayload> = StreamCodec.of(
            { buf, value -> buf.writeBoolean(value.suppressed) },
            { buf -> S2CSetVanillaPlayerJumpSuppressedPayload(buf.readBoolean()) },
        )

        fun handle(payload: S2CSetVanillaPlayerJumpSuppressedPayload, context: IPayloadContext) {
            context.enqueueWork {
                // Before a world is joined there is no local player and the switch is dropped.
                val player = Minecraft.getInstance().player ?: return@enqueueWork
                // The client player's level is client-side, so the value goes only under the
                // client key, and since the player is not a ServerPlayer, nothing is sent back.
                PlayerVanillaJumpControl.setSuppressed(player, payload.suppressed)
            }
        }
    }
}
