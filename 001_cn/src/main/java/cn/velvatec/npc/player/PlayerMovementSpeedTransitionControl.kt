package cn.velvatec.npc.player

import cn.velvatec.npc.network.state_tree.S2CSetPlayerMovementSpeedTransitionPayload
import net.minecraft.server.level.ServerPlayer
import net.minecraft.world.entity.player.Player
import net.neoforged.neoforge.network.PacketDistributor
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

/**
 * A player's movement-speed multiplier that eases from a start to an end value over a duration,
 * e.g. 0.6 -> 1.0 over 0.3 s after a landing. Root motion scales its planar travel by
 * [currentMultiplier]; a player with no transition moves at 1.0.
 *
 * Server and client keep their own entries; the server can mirror a change to the player's client.
 */
object PlayerMovementSpeedTransitionControl {
    private data class Transition(
        val speedId: String,
        val startMultiplier: Double,
        val endMultiplier: Double,
        val durationTicks: Double,
        val startGameTime: Long,
    )

    /**
     * Server and client in one process share this object. The clientSide flag keeps their
     * transitions apart.
     */
    private data class Key(val player: UUID, val clientSide: Boolean)

    private val transitions = ConcurrentHashMap<Key, Transition>()

    private fun key(player: Player) = Key(player.uuid, player.level().isClientSide)

    /**
     * Starts a transition now; a non-finite multiplier falls back to 1 and a non-positive or
     * non-finite duration jumps straight to the end value.
     */
    fun setTransition(
        player: Player,
        speedId: String,
        startMultiplier: Double,
        endMultiplier: Double,
        durationSeconds: Double,
        syncToClient: Boolean = true,
    ) {
        val start = startMultiplier.takeIf { it.isFinite() } ?: 1.0
        val end = endMultiplier.takeIf { it.isFinite() } ?: 1.0
        /**
         * The duration is stored in ticks at 20 per second, so 0.3 s becomes 6 ticks.
         */
        val durationTicks = (durationSeconds.takeIf { it.isFinite() && it > 0.0 } ?: 0.0) * 20.0
        transitions[key(player)] = Transition(speedId, start, end, durationTicks, player.level().gameTime)
        if (syncToClient && player is ServerPlayer) {
            PacketDistributor.sendToPlayer(
                player,
                S2CSetPlayerMovementSpeedTransitionPayload(speedId, start, end, durationSeconds, clear = false),
            )
        }
    }

    /** The multiplier at the player's current game time; 1.0 for no player or no transition. */
    fun currentMultiplier(player: Player?): Double {
        val transition = player?.let { transitions[key(it)] } ?: return 1.0
        // A zero duration returns the end value at once and also avoids dividing by zero.
        if (transition.durationTicks <= 0.0) return transition.endMultiplier
        // Example: start 0.6, end 1.0, 6 ticks, 3 ticks elapsed gives progress 0.5 and a
        // multiplier of 0.8. The clamp holds the end value after the duration and the start value
        // if game time reads earlier than the start.
        val progress = ((player.level().gameTime - transition.startGameTime) / transition.durationTicks).coerceIn(0.0, 1.0)
        return transition.startMultiplier + (transition.endMultiplier - transition.startMultiplier) * progress
    }

    fun clear(player: Player, syncToClient: Boolean) {
        // With the entry gone, currentMultiplier returns 1.0 on this side.
        transitions.remove(key(player))
        if (syncToClient && player is ServerPlayer) {
            PacketDistributor.sendToPlayer(player, S2CSetPlayerMovementSpeedTransitionPayload("", 1.0, 1.0, 0.0, clear = true))
        }
    }
}
