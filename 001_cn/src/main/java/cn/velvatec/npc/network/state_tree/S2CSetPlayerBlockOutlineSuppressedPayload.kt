package cn.velvatec.npc.network.state_tree

import cn.velvatec.npc.player.PlayerBlockOutlineControl
import net.minecraft.client.Minecraft
import net.minecraft.network.RegistryFriendlyByteBuf
import net.minecraft.network.codec.StreamCodec
import net.minecraft.network.protocol.common.custom.CustomPacketPayload
import net.minecraft.resources.ResourceLocation
import net.neoforged.neoforge.network.handling.IPayloadContext

/** Server-to-client switch of the block outline drawn around the block the local player looks at, mirrored from the server's PlayerBlockOutlineControl. */
data class S2CSetPlayerBlockOutlineSuppressedPayload(val suppressed: Boolean) : CustomPacketPayload {
    override fun type(): CustomPacketPayload.Type<out CustomPacketPayload> = TYPE

    companion object {
        val TYPE: CustomPacketPayload.Type<S2CSetPlayerBlockOutlineSuppressedPayload> =
            CustomPacketPayload.Type(ResourceLocation.fromNamespaceAndPath("dbe_npc", "state_tree/block_outline_suppressed"))

        /**
         * The payload carries only the target state as one boolean, not a toggle.
         */
        val STREAM_CODEC: StreamCodec<RegistryFriendlyByteBuf, S2CSetPlayerBlockOutlineSuppressedPayload> = StreamCodec.of(
            { buf, value -> buf.writeBoolean(value.suppressed) },
            { buf -> S2CSetPlayerBlockOutlineSuppressedPayload(buf.readBoolean()) },
        )

        /**
         * This handler uses the client-only Minecraft class, so it only works when run on a
         * client.
         */
        fun handle(payload: S2CSetPlayerBlockOutlineSuppressedPayload, context: IPayloadContext) {
            context.enqueueWork {
                // Before a world is joined there is no local player and the switch is dropped.
                val player = Minecraft.getInstance().player ?: return@enqueueWork
                PlayerBlockOutlineControl.setSuppressed(player, payload.suppressed)
            }
        }
    }
}
