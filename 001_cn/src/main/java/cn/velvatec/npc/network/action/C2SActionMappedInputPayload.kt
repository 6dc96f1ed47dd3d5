package cn.velvatec.npc.network.action

import cn.velvatec.action.input.ActionInputRouter
import cn.velvatec.action.runtime.ActionSlotPlaybackRequestIdentity
import net.minecraft.network.RegistryFriendlyByteBuf
import net.minecraft.network.codec.StreamCodec
import net.minecraft.network.protocol.common.custom.CustomPacketPayload
import net.minecraft.resources.ResourceLocation
import net.minecraft.server.level.ServerPlayer
import net.neoforged.neoforge.network.handling.IPayloadContext

/**
 * Client-to-server mapped input (an input tag such as a light attack) of the sending player. A
 * predicted request names its requestId and sequence so the server's playback keeps them; a blank
 * requestId means none was predicted.
 */
data class C2SActionMappedInputPayload(
    val inputTag: String,
    val clientSequence: Long,
    val requestId: String,
    val requestSequence: Long,
) : CustomPacketPayload {
    override fun type(): CustomPacketPayload.Type<out CustomPacketPayload> = TYPE

    companion object {
        val TYPE: CustomPacketPayload.Type<C2SActionMappedInputPayload> =
            CustomPacketPayload.Type(ResourceLocation.fromNamespaceAndPath("dbe_npc", "action/mapped_input"))

        /**
         * Writer and reader must keep the same field order: input tag, client sequence, request
         * id, request sequence.
         */
        val STREAM_CODEC: StreamCodec<RegistryFriendlyByteBuf, C2SActionMappedInputPayload> = StreamCodec.of(
            { buf, value ->
                buf.writeUtf(value.inputTag)
                buf.writeVarLong(value.clientSequence)
                buf.writeUtf(value.requestId)
                buf.writeVarLong(value.requestSequence)
            },
            { buf -> C2SActionMappedInputPayload(buf.readUtf(), buf.readVarLong(), buf.readUtf(), buf.readVarLong()) },
        )

        fun handle(payload: C2SActionMappedInputPayload, context: IPayloadContext) {
            // Handled on the main thread, where the player and its level may be touched.
            context.enqueueWork {
                // A sender that is not a server player is dropped and gets no result.
                val player = context.player() as? ServerPlayer ?: return@enqueueWork
                // A blank or whitespace-only requestId gives no identity, and requestSequence is
                // then ignored.
                val identity = payload.requestId.takeIf { it.isNotBlank() }
                    ?.let { ActionSlotPlaybackRequestIdentity(it, payload.requestSequence) }
                // The server's own game time decides input windows, not the client's clock.
                val result = ActionInputRouter.handle(player, payload.inputTag, payload.clientSequence, player.level().gameTime, identity)
                // The result echoes clientSequence so the client can match it to the input it
                // sent.
                S2CActionMappedInputResultPayload.send(player, payload.clientSequence, result)
            }
        }
    }
}
