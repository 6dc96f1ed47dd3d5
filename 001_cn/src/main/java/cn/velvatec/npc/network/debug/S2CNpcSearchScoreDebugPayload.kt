/*
 * Sends one NPC's search score, visible ray count and allowed flag to the client's
 * NpcSearchDebugRenderer, with a display time in ticks.
 */
package cn.velvatec.npc.network.debug

import cn.velvatec.npc.client.debug.NpcSearchDebugRenderer
import net.minecraft.network.RegistryFriendlyByteBuf
import net.minecraft.network.codec.StreamCodec
import net.minecraft.network.protocol.common.custom.CustomPacketPayload
import net.minecraft.resources.ResourceLocation
import net.neoforged.neoforge.network.handling.IPayloadContext

/**
 * Server-to-client search score of one NPC, shown over it for ttlTicks: the score, how many rays
 * saw the target and whether the score allows the NPC to take the target.
 */
data class S2CNpcSearchScoreDebugPayload(
    val entityId: Int,
    val ttlTicks: Int,
    val score: Double,
    val visibleRayCount: Int,
    val allowed: Boolean,
) : CustomPacketPayload {
    override fun type(): CustomPacketPayload.Type<out CustomPacketPayload> = TYPE

    companion object {
        val TYPE: CustomPacketPayload.Type<S2CNpcSearchScoreDebugPayload> =
            CustomPacketPayload.Type(ResourceLocation.fromNamespaceAndPath("dbe_npc", "search_debug/score"))

        /**
         * Five fields go out in a fixed order: entityId, ttlTicks and visibleRayCount as VarInts,
         * score as an 8-byte double and allowed as one byte. Decode reads them in the same order,
         * since constructor arguments are evaluated left to right. Example: entityId 12, ttl 40
         * and count 3 take one byte each, so the body is 3 + 8 + 1 = 12 bytes.
         */
        val STREAM_CODEC: StreamCodec<RegistryFriendlyByteBuf, S2CNpcSearchScoreDebugPayload> = StreamCodec.of(
            { buf, value ->
                buf.writeVarInt(value.entityId)
                buf.writeVarInt(value.ttlTicks)
                buf.writeDouble(value.score)
                buf.writeVarInt(value.visibleRayCount)
                buf.writeBoolean(value.allowed)
            },
            { buf ->
                S2CNpcSearchScoreDebugPayload(buf.readVarInt(), buf.readVarInt(), buf.readDouble(), buf.readVarInt(), buf.readBoolean())
            },
        )

        fun handle(payload: S2CNpcSearchScoreDebugPayload, context: IPayloadContext) {
            context.enqueueWork {
                // Runs on the client's main thread through enqueueWork and passes all five values
                // straight through unchanged.
                NpcSearchDebugRenderer.pushScore(payload.entityId, payload.ttlTicks, payload.score, payload.visibleRayCount, payload.allowed)
            }
        }
    }
}
