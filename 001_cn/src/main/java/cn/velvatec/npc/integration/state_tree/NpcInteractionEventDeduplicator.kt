package cn.velvatec.npc.integration.state_tree

import java.util.UUID

/**
 * Lets one interaction of a kind through per player, NPC, hand and game tick; a repeat within the
 * same tick is refused. Entries of earlier ticks are dropped as newer ticks arrive.
 */
class NpcInteractionEventDeduplicator {
    private data class Key(val playerId: UUID, val npcId: UUID, val hand: String, val eventKind: NpcInteractionEventKind)

    private val lastTicks = HashMap<Key, Long>()

    @Synchronized
    fun shouldBroadcast(
        playerId: UUID,
        npcId: UUID,
        hand: String,
        gameTick: Long,
        eventKind: NpcInteractionEventKind,
    ): Boolean {
        /**
         * Entries older than this tick are pruned before the lookup, so the map holds no more than
         * the latest tick's keys.
         */
        lastTicks.values.removeIf { it < gameTick }
        /**
         * put returns the key's previous tick; equal means this key already passed this tick.
         * Example: tick 100 gives true, again at 100 false, then 101 true.
         */
        return lastTicks.put(Key(playerId, npcId, hand, eventKind), gameTick) != gameTick
    }
}
