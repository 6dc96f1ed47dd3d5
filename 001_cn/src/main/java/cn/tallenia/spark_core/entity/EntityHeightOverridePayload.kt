/*
 * The network message that carries an entity's height override from server to client.
 * sendToTracking builds it from a LivingEntity and sends it to every player tracking that entity,
 * plus the entity itself. STREAM_CODEC writes and reads the five fields in a fixed order.
 * handleInClient applies or clears the override on the client's copy of the entity, on the
 * client's main thread.
 */
package cn.tallenia.spark_core.entity

import net.minecraft.network.RegistryFriendlyByteBuf
import net.minecraft.network.codec.StreamCodec
import net.minecraft.network.protocol.common.custom.CustomPacketPayload
import net.minecraft.resources.ResourceLocation
import net.minecraft.world.entity.LivingEntity
import net.neoforged.neoforge.network.PacketDistributor
import net.neoforged.neoforge.network.handling.IPayloadContext

/**
 * Server to client: an entity's height override was set ([active], with its height, keepTop and
 * smoothing) or cleared.
 */
data class EntityHeightOverridePayload(
    val entityId: Int,
    val active: Boolean,
    val height: Float,
    val keepTop: Boolean,
    val smoothSeconds: Float,
) : CustomPacketPayload {

    /**
     * Returns the shared TYPE, so every instance is identified by the
     * spark_core:entity_height_override id.
     */
    override fun type(): CustomPacketPayload.Type<out CustomPacketPayload> = TYPE

    companion object {
        @JvmStatic
        val TYPE = CustomPacketPayload.Type<EntityHeightOverridePayload>(
            ResourceLocation.fromNamespaceAndPath("spark_core", "entity_height_override")
        )

        /**
         * The encoder and decoder must use the same order: varint id, active, height, keepTop,
         * smoothSeconds. Reordering one side alone misreads every later field.
         */
        @JvmStatic
        val STREAM_CODEC: StreamCodec<RegistryFriendlyByteBuf, EntityHeightOverridePayload> = StreamCodec.of(
            { buf, p ->
                buf.writeVarInt(p.entityId)
                buf.writeBoolean(p.active)
                // Height, keepTop and smoothing are sent even for a clear. The client ignores them
                // in that case.
                buf.writeFloat(p.height)
                buf.writeBoolean(p.keepTop)
                buf.writeFloat(p.smoothSeconds)
            },
            { buf -> EntityHeightOverridePayload(buf.readVarInt(), buf.readBoolean(), buf.readFloat(), buf.readBoolean(), buf.readFloat()) }
        )

        fun sendToTracking(entity: LivingEntity, active: Boolean, height: Float, keepTop: Boolean, smoothSeconds: Float) {
            // Players tracking the entity receive it, and so does the entity itself when it is a
            // player, so a player also sees its own override.
            PacketDistributor.sendToPlayersTrackingEntityAndSelf(
                entity, EntityHeightOverridePayload(entity.id, active, height, keepTop, smoothSeconds)
            )
        }

        /** On the client: applies or clears the override on the entity. */
        @JvmStatic
        fun handleInClient(payload: EntityHeightOverridePayload, context: IPayloadContext) {
            // enqueueWork moves the change off the network thread onto the client's main thread,
            // where the level and its entities may be touched.
            context.enqueueWork {
                // If the entity is not loaded on this client, or is not a LivingEntity, the
                // message is dropped.
                val entity = context.player().level().getEntity(payload.entityId) as? LivingEntity ?: return@enqueueWork
                if (payload.active) {
                    EntityHeightOverride.applyRemote(entity, payload.height, payload.keepTop, payload.smoothSeconds)
                } else {
                    EntityHeightOverride.clearRemote(entity)
                }
            }
        }
    }
}
