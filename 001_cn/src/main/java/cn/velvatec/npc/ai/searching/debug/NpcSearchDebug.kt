package cn.velvatec.npc.ai.searching.debug

import cn.velvatec.npc.network.debug.S2CNpcSearchScoreDebugPayload
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import net.minecraft.server.level.ServerPlayer
import net.minecraft.world.entity.Entity
import net.neoforged.neoforge.network.PacketDistributor

/**
 * Search debugging on the server: which players turned it on, and each NPC's last scored target
 * with its visible rays and score, which those players are sent as it is scored.
 */
object NpcSearchDebug {
    /**
     * Sent with each score as its lifetime in ticks; 40 ticks is two seconds at 20 ticks per
     * second.
     */
    private const val SCORE_TTL_TICKS = 40

    data class Sample(val targetId: UUID, val visibleRays: Int, val score: Double, val allowed: Boolean, val tick: Long)

    private val enabledPlayers = ConcurrentHashMap.newKeySet<UUID>()
    private val samples = ConcurrentHashMap<UUID, Sample>()

    fun setEnabled(playerId: UUID, enabled: Boolean) {
        if (enabled) enabledPlayers += playerId else enabledPlayers -= playerId
    }

    fun isEnabled(playerId: UUID): Boolean = playerId in enabledPlayers

    /** Keeps the sample and sends it to the players in the NPC's level who turned debugging on. */
    fun record(npc: Entity, sample: Sample) {
        // Nothing is kept while no player has debugging on, so lastSample may be missing or out of
        // date.
        if (enabledPlayers.isEmpty() || npc.level().isClientSide) return
        samples[npc.uuid] = sample
        val payload = S2CNpcSearchScoreDebugPayload(npc.id, SCORE_TTL_TICKS, sample.score, sample.visibleRays, sample.allowed)
        // Only players in the NPC's own level are sent the payload, and only those who turned
        // debugging on.
        npc.level().players()
            .filterIsInstance<ServerPlayer>()
            .filter { isEnabled(it.uuid) }
            .forEach { PacketDistributor.sendToPlayer(it, payload) }
    }

    fun lastSample(npc: Entity): Sample? = samples[npc.uuid]

    fun clear(npc: Entity) {
        samples.remove(npc.uuid)
    }
}
