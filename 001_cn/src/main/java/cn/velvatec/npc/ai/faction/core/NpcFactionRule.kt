/*
 * Works out the relation between two factions from the faction store, reading only the source
 * faction's record, so a relation can be one-sided.
 */
package cn.velvatec.npc.ai.faction.core

import cn.velvatec.npc.ai.faction.data.NpcFactionRelation
import cn.velvatec.npc.ai.faction.data.NpcFactionStore

/**
 * 阵营关系规则：同一阵营友好；否则取 source 阵营记录的对 target 的关系，未记录为中立。
 */
object NpcFactionRule {
    /**
     * A blank or null id gives NEUTRAL before the equality test, so two null ids are neutral, not
     * friendly. Example: if A records B as HOSTILE and B records nothing, relation(A, B) is
     * HOSTILE and relation(B, A) is NEUTRAL.
     */
    fun relation(sourceFactionId: String?, targetFactionId: String?): NpcFactionRelation {
        val source = NpcFactionStore.normalizeFactionId(sourceFactionId) ?: return NpcFactionRelation.NEUTRAL
        val target = NpcFactionStore.normalizeFactionId(targetFactionId) ?: return NpcFactionRelation.NEUTRAL
        if (source == target) return NpcFactionRelation.FRIENDLY
        return NpcFactionStore.readFaction(source)?.relations?.get(target) ?: NpcFactionRelation.NEUTRAL
    }

    fun isAggressive(sourceFactionId: String?, targetFactionId: String?): Boolean =
        relation(sourceFactionId, targetFactionId) == NpcFactionRelation.HOSTILE

    fun isFriendly(sourceFactionId: String?, targetFactionId: String?): Boolean =
        relation(sourceFactionId, targetFactionId) == NpcFactionRelation.FRIENDLY

    fun isNeutral(sourceFactionId: String?, targetFactionId: String?): Boolean =
        relation(sourceFactionId, targetFactionId) == NpcFactionRelation.NEUTRAL

    /** 阵营对玩家的默认关系；未知阵营为中立。 */
    fun relationToPlayer(factionId: String?): NpcFactionRelation =
        NpcFactionStore.readFaction(factionId)?.defaultPlayerRelation ?: NpcFactionRelation.NEUTRAL
}
