/*
 * Tells the client how one RTS management action on a placed NPC turned out and hands that result
 * to the client-side placement code. STREAM_CODEC writes the request id, action, entity id,
 * success flag and message in that order and reads them back the same way. handle calls
 * RtsNpcPlacementClient.applyManageResult on the client's main thread.
 */
package cn.velvatec.npc.network.rts

import cn.velvatec.npc.integration.rts.client.RtsNpcPlacementClient
import net.minecraft.network.RegistryFriendlyByteBuf
import net.minecraft.network.codec.StreamCodec
import net.minecraft.network.protocol.common.custom.CustomPacketPayload
import net.minecraft.resources.ResourceLocation
import net.neoforged.neoforge.network.handling.IPayloadContext

/** Server-to-client outcome of one RTS action on a placed NPC, echoing the action and entity. */
data class S2CRtsNpcManageResultPayload(
    val requestId: Long,
    val action: String,
    val entityId: Int,
    val ok: Boolean,
    val message: String,
) : CustomPacketPayload {
    override fun type(): CustomPacketPayload.Type<out CustomPacketPayload> = TYPE

    companion object {
        val TYPE: CustomPacketPayload.Type<S2CRtsNpcManageResultPayload> =
            CustomPacketPayload.Type(ResourceLocation.fromNamespaceAndPath("dbe_npc", "rts/manage_result"))

        val STREAM_CODEC: StreamCodec<RegistryFriendlyByteBuf, S2CRtsNpcManageResultPayload> = StreamCodec.of(
            { buf, value ->
                buf.writeLong(value.requestId)
                buf.writeUtf(value.action)
                // The entity id is a VarInt, which is short for small ids; a negative id still
                // round-trips but takes five bytes.
                buf.writeVarInt(value.entityId)
                buf.writeBoolean(value.ok)
                buf.writeUtf(value.message)
            },
            { buf -> S2CRtsNpcManageResultPayload(buf.readLong(), buf.readUtf(), buf.readVarInt(), buf.readBoolean(), buf.readUtf()) },
        )

        fun handle(payload: S2CRtsNpcManageResultPayload, context: IPayloadContext) {
            // The result is applied inside enqueueWork, so client state changes only on the main
            // thread.
            context.enqueueWork { RtsNpcPlacementClient.applyManageResult(payload) }
        }
    }
}
