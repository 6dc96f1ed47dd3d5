/*
 * Tells the client whether one RTS placement request succeeded, with a message. The payload is
 * passed to RtsNpcPlacementClient.applyPlacementResult on the client's main thread.
 */
package cn.velvatec.npc.network.rts

import cn.velvatec.npc.integration.rts.client.RtsNpcPlacementClient
import net.minecraft.network.RegistryFriendlyByteBuf
import net.minecraft.network.codec.StreamCodec
import net.minecraft.network.protocol.common.custom.CustomPacketPayload
import net.minecraft.resources.ResourceLocation
import net.neoforged.neoforge.network.handling.IPayloadContext

/** Server-to-client outcome of one RTS placement request. */
data class S2CRtsNpcPlaceResultPayload(
    val requestId: Long,
    val ok: Boolean,
    val message: String,
) : CustomPacketPayload {
    override fun type(): CustomPacketPayload.Type<out CustomPacketPayload> = TYPE

    companion object {
        val TYPE: CustomPacketPayload.Type<S2CRtsNpcPlaceResultPayload> =
            CustomPacketPayload.Type(ResourceLocation.fromNamespaceAndPath("dbe_npc", "rts/place_result"))

        /**
         * The fields go as a long, a boolean and a UTF string, and the decoder reads them in that
         * same order; readUtf applies its default length cap to the message.
         */
        val STREAM_CODEC: StreamCodec<RegistryFriendlyByteBuf, S2CRtsNpcPlaceResultPayload> = StreamCodec.of(
            { buf, value -> buf.writeLong(value.requestId); buf.writeBoolean(value.ok); buf.writeUtf(value.message) },
            { buf -> S2CRtsNpcPlaceResultPayload(buf.readLong(), buf.readBoolean(), buf.readUtf()) },
        )

        fun handle(payload: S2CRtsNpcPlaceResultPayload, context: IPayloadContext) {
            // Running inside enqueueWork keeps the client-side update off the network thread.
            context.enqueueWork { RtsNpcPlacementClient.applyPlacementResult(payload) }
        }
    }
}
