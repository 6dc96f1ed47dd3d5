/*
 * Carries the vision rays of one NPC's search to the client's NpcSearchDebugRenderer, with a
 * display time in ticks. Each ray is two Vec3 end points and a blocked flag, written after a
 * VarInt count so the decoder knows how many to read.
 */
package cn.velvatec.npc.network.debug

import cn.velvatec.npc.client.debug.NpcSearchDebugRenderer
import net.minecraft.network.RegistryFriendlyByteBuf
import net.minecraft.network.codec.StreamCodec
import net.minecraft.network.protocol.common.custom.CustomPacketPayload
import net.minecraft.resources.ResourceLocation
import net.minecraft.world.phys.Vec3
import net.neoforged.neoforge.network.handling.IPayloadContext

/**
 * Server-to-client vision rays one NPC cast in its last search, shown for ttlTicks; an empty list
 * or a ttl of 0 clears the NPC's rays.
 */
data class S2CNpcSearchRayDebugPayload(
    val entityId: Int,
    val ttlTicks: Int,
    val rays: List<Ray>,
) : CustomPacketPayload {
    data class Ray(val from: Vec3, val to: Vec3, val blocked: Boolean)

    override fun type(): CustomPacketPayload.Type<out CustomPacketPayload> = TYPE

    companion object {
        val TYPE: CustomPacketPayload.Type<S2CNpcSearchRayDebugPayload> =
            CustomPacketPayload.Type(ResourceLocation.fromNamespaceAndPath("dbe_npc", "search_debug/rays"))

        /**
         * On decode a negative count is raised to 0 and yields an empty list. A count of 3 reads
         * three groups of from, to and blocked, in that order.
         */
        val STREAM_CODEC: StreamCodec<RegistryFriendlyByteBuf, S2CNpcSearchRayDebugPayload> = StreamCodec.of(
            { buf, value ->
                buf.writeVarInt(value.entityId)
                buf.writeVarInt(value.ttlTicks)
                // The count precedes the rays, and decode builds exactly that many, so it must
                // equal the number of rays written after it.
                buf.writeVarInt(value.rays.size)
                value.rays.forEach { buf.writeVec3(it.from); buf.writeVec3(it.to); buf.writeBoolean(it.blocked) }
            },
            { buf ->
                S2CNpcSearchRayDebugPayload(
                    buf.readVarInt(),
                    buf.readVarInt(),
                    List(buf.readVarInt().coerceAtLeast(0)) { Ray(buf.readVec3(), buf.readVec3(), buf.readBoolean()) },
                )
            },
        )

        fun handle(payload: S2CNpcSearchRayDebugPayload, context: IPayloadContext) {
            context.enqueueWork {
                // Each payload ray becomes one renderer DebugLine with the same from, to and
                // blocked values, in list order.
                NpcSearchDebugRenderer.pushRay(
                    payload.entityId,
                    payload.ttlTicks,
                    payload.rays.map { NpcSearchDebugRenderer.DebugLine(it.from, it.to, it.blocked) },
                )
            }
        }
    }
}
