package cn.velvatec.npc.network.state_tree

import cn.velvatec.npc.player.PlayerVanillaLeftClickControl
import net.minecraft.client.Minecraft
import net.minecraft.network.RegistryFriendlyByteBuf
import net.minecraft.network.codec.StreamCodec
import net.minecraft.network.protocol.common.custom.CustomPacketPayload
import net.minecraft.resources.ResourceLocation
import net.neoforged.neoforge.network.handling.IPayloadContext

/** Server-to-client switch of the local player's vanilla left click (attack and block breaking), mirrored from the server's PlayerVanillaLeftClickControl. */
data class S2CSetVanillaPlayerLeftClickSuppressedPayload(val suppressed: Boolean) : CustomPacketPayload {
    override fun type(): CustomPacketPayload.Type<out CustomPacketPayload> = TYPE

    companion object {
        val TYPE: CustomPacketPayload.Type<S2CSetVanillaPlayerLeftClickSuppressedPayload> =
            CustomPacketPayload.Type(ResourceLocation.fromNamespaceAndPath("dbe_npc", "state_tree/vanilla_left_click_suppressed"))

        /**
         * The payload carries only the target state as one boolean, not a toggle.
         */
        val STREAM_CODEC: StreamCodec<RegistryFriendlyByteBuf, S2CSetVanillaPlayerLeftClickSuppressedPayload> = StreamCodec.of(
            { buf, value -> buf.writeBoolean(value.suppressed) },
            { buf -> S2CSetVanillaPlayerLeftClickSuppressedPayload(buf.readBoolean()) },
        )

        /**
         * This handler uses the client-only Minecraft class, so it only works when run on a
         * client.
         */
        fun handle(payload: S2CSetVanillaPlayerLeftClickSuppressedPayload, context: IPayloadContext) {
            context.enqueueWork {
                // Before a world is joined there is no local player and the switch is dropped.
                val player = Minecraft.getInstance().player ?: return@enqueueWork
                PlayerVanillaLeftClickControl.setSuppressed(player, payload.suppressed)
            }
        }
    }
}
