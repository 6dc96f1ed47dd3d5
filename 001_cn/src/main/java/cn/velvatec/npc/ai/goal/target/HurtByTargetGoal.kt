/*
 * Retargets the NPC onto its last attacker once per hit, unless the attacker is friendly, unusable
 * or already the target. It runs for a single tick and logs to AiTrace when the target changes.
 */
package cn.velvatec.npc.ai.goal.target

import cn.velvatec.npc.ai.diagnostics.AiTrace
import cn.velvatec.npc.ai.faction.core.NpcFactionService
import cn.velvatec.npc.ai.faction.data.NpcFactionRelation
import cn.velvatec.npc.ai.targeting.NpcTargetService
import cn.velvatec.npc.entity.BlankNpcEntity
import java.util.EnumSet
import net.minecraft.world.entity.ai.goal.Goal

/** Targets whoever last hurt the NPC, unless it is friendly to it; each hit is taken once. */
class HurtByTargetGoal(private val npc: BlankNpcEntity) : Goal() {
    /**
     * Timestamp of the last hit acted on; a hit with the same timestamp is ignored.
     */
    private var handledHurtTimestamp = 0

    init {
        flags = EnumSet.of(Flag.TARGET)
    }

    override fun canUse(): Boolean {
        if (!npc.isGoalEnabled(GOAL_ID)) return false
        val attacker = npc.lastHurtByMob ?: return false
        if (npc.lastHurtByMobTimestamp == handledHurtTimestamp || attacker === npc.target) return false
        // Neutral as well as hostile attackers pass, so any hit from a non-friendly attacker can
        // start a fight.
        return NpcFactionService.getRelationToTarget(npc, attacker) != NpcFactionRelation.FRIENDLY &&
            NpcTargetService.canUseTarget(npc, attacker)
    }

    override fun canContinueToUse(): Boolean = false

    override fun start() {
        val attacker = npc.lastHurtByMob ?: return
        // Recorded before setTarget, so the hit counts as handled even when the target is refused.
        handledHurtTimestamp = npc.lastHurtByMobTimestamp
        if (NpcTargetService.setTarget(npc, attacker)) {
            AiTrace.record(npc.uuid, npc.level().gameTime, "target_set source=hurt_by target=${attacker.uuid}")
        }
    }

    companion object {
        const val GOAL_ID = "hurt_by_target"
    }
}
