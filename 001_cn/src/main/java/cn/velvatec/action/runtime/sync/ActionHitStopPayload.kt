/*
 * Carries a hit-stop request for one entity and applies it on the receiving side. The codec writes
 * the entity id as a VarInt, then the UUID, speed multiplier and duration as doubles, and reads
 * them back in the same order. On receipt, handle defers work to the game thread, finds the entity
 * by id in the receiving player's level, and calls ActionHitStopRuntime.apply with the multiplier
 * and duration only when the UUID also matches.
 */
package cn.velvatec.action.runtime.sync

import cn.velvatec.action.runtime.ActionHitStopRuntime
import net.minecraft.network.RegistryFriendlyByteBuf
import net.minecraft.network.codec.StreamCodec
import net.minecraft.network.protocol.common.custom.CustomPacketPayload
import net.minecraft.resources.ResourceLocation
import net.neoforged.neoforge.network.handling.IPayloadContext
import java.util.UUID
import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic

data class ActionHitStopPayload(
    val entityId: Int,
    val entityUuid: UUID,
    val speedMultiplier: Double,
    val durationSeconds: Double,
) : CustomPacketPayload {
    override fun type(): CustomPacketPayload.Type<out CustomPacketPayload> = TYPE

    companion object {
        @JvmField
        val TYPE: CustomPacketPayload.Type<ActionHitStopPayload> =
            CustomPacketPayload.Type(ResourceLocation.fromNamespaceAndPath("dbe_npc", "action_hit_stop"))

        @JvmField
        val STREAM_CODEC: StreamCodec<RegistryFriendlyByteBuf, ActionHitStopPayload> = StreamCodec.of(
            { buf, payload ->
                buf.writeVarInt(payload.entityId)
                buf.writeUUID(payload.entityUuid)
                buf.writeDouble(payload.speedMultiplier)
                buf.writeDouble(payload.durationSeconds)
            },
            { buf ->
                ActionHitStopPayload(
                    buf.readVarInt(),
                    buf.readUUID(),
                    buf.readDouble(),
                    buf.readDouble(),
                )
            },
        )

        @JvmStatic
        fun handle(payload: ActionHitStopPayload, context: IPayloadContext) {
            context.enqueueWork {
                val player = context.player()
                // The numeric id could belong to a different entity on this side, so the UUID must
                // match as well. A missing entity or a UUID mismatch drops the payload silently,
                // with no effect.
                player.level().getEntity(payload.entityId)
                    ?.takeIf { it.uuid == payload.entityUuid }
                    ?.let { entity ->
                        ActionHitStopRuntime.apply(entity, payload.speedMultiplier, payload.durationSeconds)
                    }
            }
        }
    }
}
