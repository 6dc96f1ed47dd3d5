/*
 * Carries one entity's action slot playback request from the server to clients as a custom network
 * payload. On the server, send builds the payload and picks the recipients. The stream codec
 * writes the request fields, an optional event block and the resolved segment animations in a
 * fixed order, and the decoder reads them back in that same order, checking counts, lengths and
 * duplicates as it goes. On the client, handleInClient looks up the entity on the main thread. It
 * then either confirms the local player's own predicted request or hands the request to the remote
 * playback path.
 */
package cn.velvatec.action.runtime.sync

import cn.velvatec.action.input.ActionEventPayload
import cn.velvatec.action.input.ActionInputPredictionRuntime
import cn.velvatec.action.runtime.ActionPlaybackControlCenter
import cn.velvatec.action.runtime.ActionSlotPlaybackRequest
import cn.velvatec.action.runtime.ActionSlotPlaybackRequests
import cn.tallenia.spark_core.animation.IEntityAnimatable
import net.minecraft.network.RegistryFriendlyByteBuf
import net.minecraft.network.codec.StreamCodec
import net.minecraft.network.protocol.common.custom.CustomPacketPayload
import net.minecraft.resources.ResourceLocation
import net.minecraft.server.level.ServerLevel
import net.minecraft.world.entity.Entity
import net.neoforged.neoforge.network.PacketDistributor
import net.neoforged.neoforge.network.handling.IPayloadContext
import java.util.UUID

/**
 * The packet carries both the numeric entity id and the UUID because the client looks the entity
 * up by id and drops the match when its UUID differs.
 */
data class ActionSlotPlaybackRequestSyncPayload(
    val entityId: Int,
    val entityUuid: UUID,
    val request: ActionSlotPlaybackRequest,
) : CustomPacketPayload {
    override fun type(): CustomPacketPayload.Type<out CustomPacketPayload> = TYPE

    companion object {
        @JvmStatic
        val TYPE: CustomPacketPayload.Type<ActionSlotPlaybackRequestSyncPayload> =
            CustomPacketPayload.Type(
                ResourceLocation.fromNamespaceAndPath(
                    "spark_core",
                    "action_slot_playback_request",
                ),
            )

        /**
         * The encoder and decoder must stay in lockstep, so a field added on one side has to be
         * added at the same position on the other.
         */
        @JvmStatic
        val STREAM_CODEC: StreamCodec<RegistryFriendlyByteBuf, ActionSlotPlaybackRequestSyncPayload> =
            StreamCodec.of(
            { buf, payload ->
                buf.writeVarInt(payload.entityId)
                buf.writeUUID(payload.entityUuid)
                buf.writeUtf(payload.request.requestId)
                buf.writeUtf(payload.request.actionId)
                buf.writeUtf(payload.request.packId)
                buf.writeUtf(payload.request.slotId)
                buf.writeLong(payload.request.sequence)
                buf.writeUtf(payload.request.startingSectionName)
                buf.writeBoolean(payload.request.syncBeforePlayback)
                val event = payload.request.eventPayload
                // This presence flag tells the decoder whether an event block follows, so the
                // optional source UUID below gets its own flag in the same way.
                buf.writeBoolean(event != null)
                if (event != null) {
                    buf.writeUtf(event.eventId, 64)
                    buf.writeBoolean(event.sourceEntityUuid != null)
                    event.sourceEntityUuid?.let(buf::writeUUID)
                    // The decoder accepts only 0 to 64 fields and reads keys of up to 128 and
                    // values of up to 2048 characters.
                    buf.writeVarInt(event.fields.size)
                    event.fields.forEach { (key, value) ->
                        buf.writeUtf(key, 128)
                        buf.writeUtf(value, 2048)
                    }
                }
                // This check fails before the count is written, so an oversized map throws an
                // IllegalArgumentException instead of producing bytes that the decoder would
                // reject.
                require(payload.request.resolvedSegmentAnimations.size <= 256) {
                    "resolved_segments_too_many"
                }
                buf.writeVarInt(payload.request.resolvedSegmentAnimations.size)
                // Written in segment id order so the encoding does not depend on map iteration order
                payload.request.resolvedSegmentAnimations.entries.sortedBy { it.key }.forEach { (segmentId, animationName) ->
                    require(animationName.isNotBlank()) { "resolved_animation_empty" }
                    // The encoder requires names that are already trimmed, so " idle" fails here,
                    // while the decoder trims whatever it reads.
                    require(animationName == animationName.trim()) { "resolved_animation_not_normalized" }
                    require(animationName.length <= 256) { "resolved_animation_too_long" }
                    buf.writeUUID(segmentId)
                    buf.writeUtf(animationName, 256)
                }
                Unit
            },
            { buf ->
                val entityId = buf.readVarInt()
                val entityUuid = buf.readUUID()
                val requestId = buf.readUtf()
                val actionId = buf.readUtf()
                val packId = buf.readUtf()
                val slotId = buf.readUtf()
                val sequence = buf.readLong()
                val startingSectionName = buf.readUtf()
                val syncBeforePlayback = buf.readBoolean()
                val eventPayload = if (buf.readBoolean()) {
                    val eventId = buf.readUtf(64)
                    val sourceEntityUuid = if (buf.readBoolean()) buf.readUUID() else null
                    val fieldCount = buf.readVarInt()
                    // A count outside 0..64 throws here, including a negative varint, and that
                    // aborts decoding of the whole packet.
                    require(fieldCount in 0..64) { "event_fields_too_many" }
                    val fields = linkedMapOf<String, String>()
                    repeat(fieldCount) {
                        val key = buf.readUtf(128)
                        fields[key] = buf.readUtf(2048)
                    }
                    // The decoded event is normalized and then validated, and any non-null
                    // validation error is thrown as the failure message.
                    ActionEventPayload(eventId, sourceEntityUuid, fields).normalized().also { normalized ->
                        require(normalized.validationError() == null) { normalized.validationError() ?: "" }
                    }
                } else {
                    null
                }
                val resolvedCount = buf.readVarInt()
                require(resolvedCount in 0..256) { "resolved_segments_too_many" }
                val resolvedAnimations = linkedMapOf<UUID, String>()
                repeat(resolvedCount) {
                    val segmentId = buf.readUUID()
                    // Trimming on read turns "  run " into "run", and a name made only of spaces
                    // becomes empty and is rejected on the next line.
                    val animationName = buf.readUtf(256).trim()
                    require(animationName.isNotEmpty()) { "resolved_animation_empty" }
                    // put returns the previous value, so a non-null result means the same segment
                    // UUID appeared twice.
                    require(resolvedAnimations.put(segmentId, animationName) == null) { "resolved_segment_duplicate" }
                }
                ActionSlotPlaybackRequestSyncPayload(
                    entityId = entityId,
                    entityUuid = entityUuid,
                    request = ActionSlotPlaybackRequest(
                        requestId = requestId,
                        actionId = actionId,
                        packId = packId,
                        slotId = slotId,
                        sequence = sequence,
                        startingSectionName = startingSectionName,
                        eventPayload = eventPayload,
                        resolvedSegmentAnimations = resolvedAnimations,
                        syncBeforePlayback = syncBeforePlayback,
                    ),
                )
            },
        )

        @JvmStatic
        fun handleInClient(payload: ActionSlotPlaybackRequestSyncPayload, context: IPayloadContext) {
            // The work is deferred to the client main thread so the level and entity are not
            // touched from the network thread.
            context.enqueueWork {
                val entity = context.player().level().getEntity(payload.entityId)
                    ?.takeIf { it.uuid == payload.entityUuid }
                // The controller is null when the entity is missing or is not an
                // IEntityAnimatable, and acceptRemote still receives it in that case.
                val graphController = (entity as? IEntityAnimatable<*>)
                    ?.animController
                    ?.graphAnimController
                // A request flagged syncBeforePlayback is dropped when its entity cannot be
                // resolved, while other requests continue with a null controller.
                if (payload.request.syncBeforePlayback && entity == null) {
                    return@enqueueWork
                }
                // When the local player's own request id is consumed by the prediction runtime,
                // the prediction is confirmed instead of playing the request a second time.
                if (entity == context.player() &&
                    ActionInputPredictionRuntime.consumeAuthoritative(context.player(), payload.request.requestId)
                ) {
                    ActionPlaybackControlCenter.confirmPredictedRequest(context.player(), payload.request.requestId)
                    return@enqueueWork
                }
                ActionSlotPlaybackRequests.acceptRemote(payload.entityUuid, graphController, payload.request)
            }
        }

        @JvmStatic
        fun send(
            entity: Entity,
            request: ActionSlotPlaybackRequest,
            broadcastBeforeRemoval: Boolean = false,
        ) {
            val payload = ActionSlotPlaybackRequestSyncPayload(
                entityId = entity.id,
                entityUuid = entity.uuid,
                request = request,
            )
            val serverLevel = entity.level() as? ServerLevel
            // With the flag set on a server level, every player in that level receives the packet
            // whatever their tracking state, while a non-server level falls through to the
            // tracking path.
            if (broadcastBeforeRemoval && serverLevel != null) {
                serverLevel.players().forEach { player ->
                    PacketDistributor.sendToPlayer(player, payload)
                }
            } else {
                // Sends the packet to players tracking the entity, plus the entity itself when it
                // is a player.
                PacketDistributor.sendToPlayersTrackingEntityAndSelf(entity, payload)
            }
        }
    }
}
