/*
 * Copies a server-side movement-speed transition to the player's client, so the client keeps its
 * own matching entry in PlayerMovementSpeedTransitionControl. The server sends this payload from
 * setTransition or clear. STREAM_CODEC writes the speed id, start and end multipliers, duration in
 * seconds and the clear flag in that order. On the client's main thread, handle either removes the
 * local entry or starts a transition with the received values.
 */
package cn.velvatec.npc.network.state_tree

import cn.velvatec.npc.player.PlayerMovementSpeedTransitionControl
import io.netty.buffer.ByteBuf
import net.minecraft.network.codec.ByteBufCodecs
import net.minecraft.network.codec.StreamCodec
import net.minecraft.network.protocol.common.custom.CustomPacketPayload
import net.minecraft.resources.ResourceLocation
import net.neoforged.neoforge.network.handling.IPayloadContext

/**
 * Server-to-client mirror of a player's movement-speed transition, so the local player moves with
 * the same multiplier the server applies; clear drops the transition.
 */
data class S2CSetPlayerMovementSpeedTransitionPayload(
    val speedId: String,
    val startMultiplier: Double,
    val endMultiplier: Double,
    val durationSeconds: Double,
    val clear: Boolean,
) : CustomPacketPayload {

    override fun type(): CustomPacketPayload.Type<out CustomPacketPayload> = TYPE

    companion object {
        val TYPE = CustomPacketPayload.Type<S2CSetPlayerMovementSpeedTransitionPayload>(
            ResourceLocation.fromNamespaceAndPath("dbe_npc", "state_tree/set_player_movement_speed_transition")
        )

        val STREAM_CODEC = object : StreamCodec<ByteBuf, S2CSetPlayerMovementSpeedTransitionPayload> {
            override fun encode(buf: ByteBuf, value: S2CSetPlayerMovementSpeedTransitionPayload) {
                ByteBufCodecs.STRING_UTF8.encode(buf, value.speedId)
                // These multipliers were already made finite by the server's setTransition before
                // sending.
                ByteBufCodecs.DOUBLE.encode(buf, value.startMultiplier)
                ByteBufCodecs.DOUBLE.encode(buf, value.endMultiplier)
                // The duration travels in seconds, exactly as it was passed on the server, not in
                // ticks. The client's setTransition converts it again and treats a non-positive or
                // non-finite value as zero.
                ByteBufCodecs.DOUBLE.encode(buf, value.durationSeconds)
                ByteBufCodecs.BOOL.encode(buf, value.clear)
            }

            override fun decode(buf: ByteBuf) = S2CSetPlayerMovementSpeedTransitionPayload(
                speedId = ByteBufCodecs.STRING_UTF8.decode(buf),
                startMultiplier = ByteBufCodecs.DOUBLE.decode(buf),
                endMultiplier = ByteBufCodecs.DOUBLE.decode(buf),
                durationSeconds = ByteBufCodecs.DOUBLE.decode(buf),
                clear = ByteBufCodecs.BOOL.decode(buf),
            )
        }

        fun handle(payload: S2CSetPlayerMovementSpeedTransitionPayload, context: IPayloadContext) {
            // Applied on the client main thread to the receiving (local) player.
            context.enqueueWork {
                // Here context.player() is the local player, and its entry is keyed by UUID plus
                // client side, separate from the server's entry for the same UUID.
                val player = context.player()
                // A clear payload's other fields are not read.
                if (payload.clear) {
                    // syncToClient is false; a client player is not a ServerPlayer, so nothing
                    // would be sent in any case.
                    PlayerMovementSpeedTransitionControl.clear(player, syncToClient = false)
                } else {
                    // The transition starts from the client level's game time when the payload is
                    // handled, not from the server's start time, and the client recomputes the
                    // tick count from durationSeconds.
                    PlayerMovementSpeedTransitionControl.setTransition(
                        player,
                        payload.speedId,
                        payload.startMultiplier,
                        payload.endMultiplier,
                        payload.durationSeconds,
                        syncToClient = false,
                    )
                }
            }
        }
    }
}
