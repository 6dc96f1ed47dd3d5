/*
 * Sits in front of NpcFactionStore and NpcFactionRule. Every write goes to the store, and the save
 * bridge is flagged only when the store reports that something actually changed. Relation queries
 * are passed through to the rule object unchanged. An NPC's faction id is resolved against the
 * factions that currently exist, falling back to "neutral" or some other faction. Reading an NPC's
 * faction writes the resolved id back into its config, so stale ids heal as they are read.
 */
package cn.velvatec.npc.ai.faction.core

import cn.velvatec.npc.ai.faction.data.NpcFactionDef
import cn.velvatec.npc.ai.faction.data.NpcFactionRelation
import cn.velvatec.npc.ai.faction.data.NpcFactionStore
import cn.velvatec.npc.ai.faction.lifecycle.NpcFactionSaveBridge
import cn.velvatec.npc.entity.BlankNpcEntity
import cn.velvatec.npc.entity.data.getNpcFactionConfig
import cn.velvatec.npc.entity.data.config.NpcFactionConfig

import net.minecraft.world.entity.Entity
import net.minecraft.world.entity.player.Player

/**
 * NPC 阵营逻辑服务。
 *
 * 负责阵营读写、关系修改、首次引用时规范化，以及目标关系解析。
 */
object NpcFactionService {
    fun normalizeFactionId(raw: String?): String? = NpcFactionStore.normalizeFactionId(raw)

    fun getFaction(factionId: String?): NpcFactionDef? = NpcFactionStore.readFaction(factionId)

    fun getAllFactions(): List<NpcFactionDef> = NpcFactionStore.readAllFactions()

    /**
     * Returns false in three cases: the id does not normalize, the trimmed name is empty, or the
     * id already exists. For example, "  Guards " is stored as "Guards".
     */
    fun createFaction(factionId: String?, displayName: String, defaultPlayerRelation: NpcFactionRelation = NpcFactionRelation.NEUTRAL): Boolean {
        val id = NpcFactionStore.normalizeFactionId(factionId) ?: return false
        val name = displayName.trim()
        if (name.isEmpty() || NpcFactionStore.readFaction(id) != null) {
            return false
        }

        return markDirtyIfChanged(
            NpcFactionStore.writeFaction(
                NpcFactionDef(
                    id = id,
                    displayName = name,
                    defaultPlayerRelation = defaultPlayerRelation,
                ),
            ),
        )
    }

    fun saveFaction(faction: NpcFactionDef): Boolean = markDirtyIfChanged(NpcFactionStore.writeFaction(faction))

    fun deleteFaction(factionId: String?): Boolean = markDirtyIfChanged(NpcFactionStore.deleteFaction(factionId))

    /**
     * The name is checked before the store is read, so a blank name fails even for an unknown
     * faction. copy() keeps the faction's id and player relation.
     */
    fun renameFaction(factionId: String?, displayName: String): Boolean {
        val name = displayName.trim()
        if (name.isEmpty()) {
            return false
        }

        val faction = NpcFactionStore.readFaction(factionId) ?: return false
        return markDirtyIfChanged(NpcFactionStore.writeFaction(faction.copy(displayName = name)))
    }

    fun setPlayerRelation(factionId: String?, relation: NpcFactionRelation): Boolean {
        val faction = NpcFactionStore.readFaction(factionId) ?: return false
        return markDirtyIfChanged(
            NpcFactionStore.writeFaction(
                faction.copy(defaultPlayerRelation = relation),
            ),
        )
    }

    /**
     * The raw ids go straight to the store, and dirty marking depends only on the store's changed
     * flag.
     */
    fun setRelation(sourceFactionId: String?, targetFactionId: String?, relation: NpcFactionRelation): Boolean =
        markDirtyIfChanged(
            NpcFactionStore.writeRelation(
                sourceId = sourceFactionId,
                targetId = targetFactionId,
                relation = relation,
            ),
        )

    fun getRelation(sourceFactionId: String?, targetFactionId: String?): NpcFactionRelation =
        NpcFactionRule.relation(sourceFactionId, targetFactionId)

    fun isAggressive(sourceFactionId: String?, targetFactionId: String?): Boolean =
        NpcFactionRule.isAggressive(sourceFactionId, targetFactionId)

    fun isFriendly(sourceFactionId: String?, targetFactionId: String?): Boolean =
        NpcFactionRule.isFriendly(sourceFactionId, targetFactionId)

    fun isNeutral(sourceFactionId: String?, targetFactionId: String?): Boolean =
        NpcFactionRule.isNeutral(sourceFactionId, targetFactionId)

    fun resolveNpcFactionId(factionId: String?): String = resolveExistingFactionId(factionId)

    fun resolveReplacementFactionId(preferredFactionId: String?, removedFactionId: String?): String =
        resolveExistingFactionId(preferredFactionId, removedFactionId)

    /**
     * Only normalizes the stored id, with no resolution and no write-back. It can therefore return
     * null, or the id of a faction that has since been deleted.
     */
    fun getStoredNpcFactionId(npc: BlankNpcEntity): String? =
        normalizeFactionId(npc.getNpcFactionConfig().factionId)

    /**
     * A side effect of this read: if the stored id resolves differently, the config is
     * overwritten. For example, a deleted "bandits" faction becomes "neutral" if that faction
     * exists.
     */
    fun getNpcFactionId(npc: BlankNpcEntity): String? {
        val config = npc.getNpcFactionConfig()
        val resolved = resolveNpcFactionId(config.factionId)
        if (config.factionId != resolved) {
            config.factionId = resolved
        }
        return resolved
    }

    fun setNpcFaction(npc: BlankNpcEntity, factionId: String?): Boolean =
        writeNpcFactionConfig(npc.getNpcFactionConfig(), factionId)

    /**
     * The result is always true. The value lives in the NPC's config, so the save bridge is not
     * marked dirty.
     */
    fun writeNpcFactionConfig(config: NpcFactionConfig, factionId: String?): Boolean {
        config.factionId = resolveNpcFactionId(factionId)
        return true
    }

    fun getRelationToPlayer(npc: BlankNpcEntity): NpcFactionRelation =
        NpcFactionRule.relationToPlayer(getNpcFactionId(npc))

    /**
     * Self-targeting counts as friendly, while a null, dead or removed target counts as neutral.
     * Resolving the other NPC's faction may also rewrite that NPC's config.
     */
    fun getRelationToTarget(npc: BlankNpcEntity, target: Entity?): NpcFactionRelation {
        val candidate = target ?: return NpcFactionRelation.NEUTRAL
        if (candidate.uuid == npc.uuid) {
            return NpcFactionRelation.FRIENDLY
        }

        if (!candidate.isAlive || candidate.isRemoved) {
            return NpcFactionRelation.NEUTRAL
        }

        return when (candidate) {
            is Player -> getRelationToPlayer(npc)
            is BlankNpcEntity -> getRelation(getNpcFactionId(npc), getNpcFactionId(candidate))
            else -> NpcFactionRelation.NEUTRAL
        }
    }

    /**
     * Writes that the store reports as no-ops leave the save bridge untouched, and the flag is
     * returned unchanged to the caller.
     */
    private fun markDirtyIfChanged(changed: Boolean): Boolean {
        if (changed) {
            NpcFactionSaveBridge.markDirty()
        }
        return changed
    }

    private fun resolveExistingFactionId(
        factionId: String?,
        excludedFactionId: String? = null,
    ): String {
        val normalized = normalizeFactionId(factionId)
        val excluded = normalizeFactionId(excludedFactionId)
        val factions = NpcFactionStore.readAllFactions()
        // With no factions stored, even an unknown id is accepted, and the exclusion is ignored.
        if (factions.isEmpty()) {
            return normalized ?: "neutral"
        }
        if (normalized != null && normalized != excluded && factions.any { it.id == normalized }) {
            return normalized
        }
        val neutral = "neutral"
        if (neutral != excluded && factions.any { it.id == neutral }) {
            return neutral
        }
        // Example: with only "bandits" stored and "bandits" excluded, nothing matches, so
        // "neutral" is returned even though that faction does not exist.
        return factions.firstOrNull { it.id != excluded }?.id ?: neutral
    }
}
