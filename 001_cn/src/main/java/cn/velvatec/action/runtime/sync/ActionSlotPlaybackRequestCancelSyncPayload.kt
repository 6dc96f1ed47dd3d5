/*
 * Carries the cancellation of an action slot playback request from the server to clients, naming
 * the entity by both its numeric id and its UUID. On the server, send builds the payload and sends
 * it to every player in the entity's level. STREAM_CODEC serialises the payload. On the client,
 * handleInClient cancels the remote request and rejects any locally predicted request with the
 * same id.
 */
package cn.velvatec.action.runtime.sync

import cn.velvatec.action.runtime.ActionPlaybackControlCenter
import cn.velvatec.action.runtime.ActionSlotPlaybackRequests
import cn.tallenia.spark_core.animation.IEntityAnimatable
import java.util.UUID
import net.minecraft.network.RegistryFriendlyByteBuf
import net.minecraft.network.codec.StreamCodec
import net.minecraft.network.protocol.common.custom.CustomPacketPayload
import net.minecraft.resources.ResourceLocation
import net.minecraft.server.level.ServerLevel
import net.minecraft.world.entity.Entity
import net.neoforged.neoforge.network.PacketDistributor
import net.neoforged.neoforge.network.handling.IPayloadContext

internal data class ActionSlotPlaybackRequestCancelSyncPayload(
    val entityId: Int,
    val entityUuid: UUID,
    val requestId: String,
) : CustomPacketPayload {
    override fun type(): CustomPacketPayload.Type<out CustomPacketPayload> = TYPE

    companion object {
        @JvmStatic
        val TYPE: CustomPacketPayload.Type<ActionSlotPlaybackRequestCancelSyncPayload> = CustomPacketPayload.Type(
            ResourceLocation.fromNamespaceAndPath("spark_core", "action_slot_playback_request_cancel")
        )

        @JvmStatic
        val STREAM_CODEC: StreamCodec<RegistryFriendlyByteBuf, ActionSlotPlaybackRequestCancelSyncPayload> =
            StreamCodec.of(
                { buf, payload ->
                    buf.writeVarInt(payload.entityId)
                    buf.writeUUID(payload.entityUuid)
                    buf.writeUtf(payload.requestId)
                },
                { buf ->
                    ActionSlotPlaybackRequestCancelSyncPayload(
                        entityId = buf.readVarInt(),
                        entityUuid = buf.readUUID(),
                        requestId = buf.readUtf(),
                    )
                }
            )

        @JvmStatic
        fun handleInClient(payload: ActionSlotPlaybackRequestCancelSyncPayload, context: IPayloadContext) {
            // enqueueWork defers the body to the game's main thread, where the level and its
            // entities are read.
            context.enqueueWork {
                // The numeric id counts only if the UUID also matches, so an id that now points at
                // a different entity resolves to null.
                val entity = context.player().level().getEntity(payload.entityId)
                    ?.takeIf { it.uuid == payload.entityUuid }
                val controller = (entity as? IEntityAnimatable<*>)?.animController?.graphAnimController
                // This call runs even when the entity lookup failed. It is keyed by UUID and
                // receives a null controller in that case.
                ActionSlotPlaybackRequests.cancelRemote(payload.entityUuid, controller, payload.requestId)
                // Rejecting a predicted request needs the entity itself, so this step is skipped
                // when the lookup failed.
                if (entity != null) {
                    ActionPlaybackControlCenter.rejectPredictedRequest(entity, payload.requestId)
                }
            }
        }

        @JvmStatic
        fun send(entity: Entity?, requestId: String) {
            // A null entity or a non-server level returns without sending anything.
            val level = entity?.level() as? ServerLevel ?: return
            // For example, "  abc " is sent as "abc", while a blank id sends nothing.
            val normalizedRequestId = requestId.trim()
            if (normalizedRequestId.isEmpty()) return
            val payload = ActionSlotPlaybackRequestCancelSyncPayload(
                entity.id,
                entity.uuid,
                normalizedRequestId,
            )
            // Every player in the level gets the payload, whether or not they are near the entity.
            for (player in level.players()) {
                PacketDistributor.sendToPlayer(player, payload)
            }
        }
    }
}
