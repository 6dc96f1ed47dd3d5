package cn.tallenia.spark_core.animation.parallel_graph.jump

import java.util.concurrent.ConcurrentHashMap

import kotlin.jvm.JvmStatic

import net.minecraft.world.entity.player.Player

/**
 * Holds short-lived commanded jump intents per player and logical side.
 *
 * [mark] stamps an intent that stays active for a number of [consume] calls; each call counts one down
 * and the intent is dropped once it runs out.
 */
object PlayerCommandedJumpSignals {

    private data class Intent(var ticksRemaining: Int)

    private val intents = ConcurrentHashMap<JumpLayerKey, Intent>()

    @JvmStatic
    fun mark(player: Player?, intentHoldTicks: Int): Boolean {
        if (player == null) return false
        /**
         * Hold values below 1 become 1, so a fresh mark is always seen by at least one consume;
         * re-marking replaces any running intent.
         */
        intents[player.key()] = Intent(intentHoldTicks.coerceAtLeast(1))
        return true
    }

    @JvmStatic
    fun consume(player: Player?): Boolean {
        if (player == null) return false
        val key = player.key()
        val intent = intents[key] ?: return false
        // Checked before the decrement, so a mark of 3 answers true on three calls and is then
        // gone.
        val active = intent.ticksRemaining > 0
        intent.ticksRemaining -= 1
        if (intent.ticksRemaining <= 0) {
            // Removes only this exact instance, so an intent re-marked by another thread in
            // between is kept.
            intents.remove(key, intent)
        }
        return active
    }

    @JvmStatic
    fun clear(player: Player?) {
        if (player == null) return
        intents.remove(player.key())
    }

    /**
     * Keyed by logical side as well, so an integrated client and server sharing one UUID keep
     * separate intents.
     */
    private fun Player.key(): JumpLayerKey = JumpLayerKey(uuid, level().isClientSide)
}
