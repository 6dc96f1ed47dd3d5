package cn.velvatec.npc.ai.searching.score

import cn.velvatec.npc.entity.BlankNpcEntity
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

/** Each NPC's search score state per target, kept on the server only. */
object NpcSearchScoreCache {
    private val states = ConcurrentHashMap<UUID, ConcurrentHashMap<UUID, NpcSearchScore.State>>()

    /** The state for [targetId], made on first use; null on the client, which keeps no scores. */
    fun state(npc: BlankNpcEntity, targetId: UUID): NpcSearchScore.State? {
        if (npc.level().isClientSide) return null
        // computeIfAbsent at both levels makes one state per NPC and target, even when calls
        // overlap.
        return states.computeIfAbsent(npc.uuid) { ConcurrentHashMap() }
            .computeIfAbsent(targetId) { NpcSearchScore.State() }
    }

    /** The current score, 0 for a target never scored. */
    fun score(npc: BlankNpcEntity, targetId: UUID): Double = states[npc.uuid]?.get(targetId)?.score() ?: 0.0

    fun clear(npc: BlankNpcEntity) {
        states.remove(npc.uuid)
    }

    /** Forgets [targetId] as a target of every NPC. */
    fun clearTargetEverywhere(targetId: UUID) {
        // Every NPC's map is touched. NPC maps left empty stay until clear is called for that NPC.
        states.values.forEach { it.remove(targetId) }
    }
}
