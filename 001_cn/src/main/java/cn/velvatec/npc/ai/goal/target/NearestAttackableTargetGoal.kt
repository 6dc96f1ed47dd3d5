/*
 * A periodic search goal. canUse gathers nearby living entities that are hostile, usable and
 * visible, sorts them nearest first and lets NpcSearchCore pick one; start sets that one as the
 * target and logs it. It never continues, so each scan lasts one tick.
 */
package cn.velvatec.npc.ai.goal.target

import cn.velvatec.npc.ai.diagnostics.AiTrace
import cn.velvatec.npc.ai.faction.core.NpcFactionService
import cn.velvatec.npc.ai.faction.data.NpcFactionRelation
import cn.velvatec.npc.ai.rotation.runtime.NpcRotationApi
import cn.velvatec.npc.ai.searching.core.NpcSearchCore
import cn.velvatec.npc.ai.targeting.NpcTargetService
import cn.velvatec.npc.entity.BlankNpcEntity
import java.util.EnumSet
import net.minecraft.world.entity.LivingEntity
import net.minecraft.world.entity.ai.goal.Goal

/**
 * While the NPC has no target, looks every [SCAN_INTERVAL_TICKS] ticks for hostile entities within
 * its vision range and field of view, nearest first, and takes the first whose search score (built
 * up by seeing it) allows the chase.
 */
class NearestAttackableTargetGoal(private val npc: BlankNpcEntity) : Goal() {
    /**
     * The candidate picked by canUse and handed to start, then cleared so a later start cannot
     * reuse it.
     */
    private var found: LivingEntity? = null

    init {
        flags = EnumSet.of(Flag.TARGET)
    }

    override fun canUse(): Boolean {
        if (!npc.isGoalEnabled(GOAL_ID) || npc.target != null) return false
        // Adding the entity id staggers scans across NPCs; with id 3 and an interval of 10, the
        // scan runs at game times 7, 17, 27 and so on.
        if ((npc.level().gameTime + npc.id) % SCAN_INTERVAL_TICKS != 0L) return false
        val search = npc.npcData.search
        val range = search.visionRange.toDouble()
        // The inflated box is a cube; the squared-distance check trims it to a sphere of the
        // vision range.
        val candidates = npc.level().getEntitiesOfClass(LivingEntity::class.java, npc.boundingBox.inflate(range)) {
            it !== npc &&
                npc.distanceToSqr(it) <= range * range &&
                NpcFactionService.getRelationToTarget(npc, it) == NpcFactionRelation.HOSTILE &&
                NpcTargetService.canUseTarget(npc, it) &&
                NpcRotationApi.canSee(npc, it.eyePosition, search.visionFov.toDouble(), 0f)
        }.sortedBy { npc.distanceToSqr(it) }
        // The list is sorted nearest first; which entity, if any, is returned is left to
        // getSearchTarget.
        found = NpcSearchCore.getSearchTarget(npc, candidates)
        return found != null
    }

    override fun canContinueToUse(): Boolean = false

    override fun start() {
        val target = found ?: return
        found = null
        if (NpcTargetService.setTarget(npc, target)) {
            AiTrace.record(npc.uuid, npc.level().gameTime, "target_set source=search target=${target.uuid}")
        }
    }

    companion object {
        const val GOAL_ID = "nearest_attackable_target"
        private const val SCAN_INTERVAL_TICKS = 10L
    }
}
