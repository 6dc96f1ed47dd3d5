package cn.velvatec.npc.network.action

import cn.velvatec.action.input.ActionInputPredictionRuntime
import cn.velvatec.action.input.ActionInputRoutingDecision
import cn.velvatec.action.input.ActionInputRoutingResult
import cn.velvatec.action.runtime.ActionSlotPlaybackRequest
import net.minecraft.network.RegistryFriendlyByteBuf
import net.minecraft.network.codec.StreamCodec
import net.minecraft.network.protocol.common.custom.CustomPacketPayload
import net.minecraft.resources.ResourceLocation
import net.minecraft.server.level.ServerPlayer
import net.neoforged.neoforge.network.PacketDistributor
import net.neoforged.neoforge.network.handling.IPayloadContext

/**
 * Server-to-client outcome of a mapped input, or of the action request it started: the routing
 * decision name (or "EXECUTION_REJECTED" when an accepted request failed to play), the reason and
 * the action and request concerned. A rejected request's prediction is dropped on the client.
 */
data class S2CActionMappedInputResultPayload(
    val clientSequence: Long,
    val decision: String,
    val reason: String,
    val targetAction: String,
    val requestId: String,
) : CustomPacketPayload {
    /**
     * Only WINDOW_CONSUMED and ACTION_SUBMITTED count as accepted; every other decision,
     * EXECUTION_REJECTED included, is a rejection.
     */
    val accepted: Boolean
        get() = decision == ActionInputRoutingDecision.WINDOW_CONSUMED.name || decision == ActionInputRoutingDecision.ACTION_SUBMITTED.name

    override fun type(): CustomPacketPayload.Type<out CustomPacketPayload> = TYPE

    companion object {
        /**
         * Not a routing decision name, but sent in the same decision field.
         */
        const val EXECUTION_REJECTED = "EXECUTION_REJECTED"

        val TYPE: CustomPacketPayload.Type<S2CActionMappedInputResultPayload> =
            CustomPacketPayload.Type(ResourceLocation.fromNamespaceAndPath("dbe_npc", "action/mapped_input_result"))

        /**
         * Field order must match between writer and reader: sequence, decision, reason, action,
         * request id.
         */
        val STREAM_CODEC: StreamCodec<RegistryFriendlyByteBuf, S2CActionMappedInputResultPayload> = StreamCodec.of(
            { buf, value ->
                buf.writeVarLong(value.clientSequence)
                buf.writeUtf(value.decision)
                buf.writeUtf(value.reason)
                buf.writeUtf(value.targetAction)
                buf.writeUtf(value.requestId)
            },
            { buf -> S2CActionMappedInputResultPayload(buf.readVarLong(), buf.readUtf(), buf.readUtf(), buf.readUtf(), buf.readUtf()) },
        )

        fun send(player: ServerPlayer, clientSequence: Long, result: ActionInputRoutingResult) {
            PacketDistributor.sendToPlayer(
                player,
                S2CActionMappedInputResultPayload(clientSequence, result.decision.name, result.reason, result.targetAction, result.requestId),
            )
        }

        /** Tells a player owner that its accepted request could not be played; other owners have no client to tell. */
        fun sendExecutionRejected(owner: Any?, request: ActionSlotPlaybackRequest, reason: String) {
            val player = owner as? ServerPlayer ?: return
            // In this case the clientSequence field carries the request's own sequence.
            PacketDistributor.sendToPlayer(
                player,
                S2CActionMappedInputResultPayload(request.sequence, EXECUTION_REJECTED, reason, request.actionId, request.requestId),
            )
        }

        fun handle(payload: S2CActionMappedInputResultPayload, context: IPayloadContext) {
            // Handled on the client's main thread.
            context.enqueueWork {
                // Only a rejection naming a request drops a prediction; a blank requestId means
                // nothing was predicted.
                if (!payload.accepted && payload.requestId.isNotBlank()) {
                    ActionInputPredictionRuntime.discard(context.player(), payload.requestId)
                }
            }
        }
    }
}
