/*
 * A target-flag goal that checks the current target each time the selector asks. In its one-shot
 * start it drops the target and records the reason in AiTrace.
 */
package cn.velvatec.npc.ai.goal.target

import cn.velvatec.npc.ai.diagnostics.AiTrace
import cn.velvatec.npc.ai.targeting.NpcTargetService
import cn.velvatec.npc.entity.BlankNpcEntity
import java.util.EnumSet
import net.minecraft.world.entity.ai.goal.Goal

/** Drops the NPC's target once it can't be used any more (dead, gone, another level) or is out of reach. */
class ClearTargetGoal(private val npc: BlankNpcEntity) : Goal() {
    init {
        flags = EnumSet.of(Flag.TARGET)
    }

    /**
     * Set by canUse and read by start, so start acts on the reason canUse just computed.
     */
    private var reason: String? = null

    override fun canUse(): Boolean {
        val target = npc.target ?: return false
        // Twice the vision range: with a range of 16 the target is lost beyond 32 blocks, compared
        // squared against 1024.
        val range = npc.npcData.search.visionRange.toDouble() * LOSE_RANGE_FACTOR
        reason = when {
            !NpcTargetService.canUseTarget(npc, target) -> "unusable"
            npc.distanceToSqr(target) > range * range -> "out_of_range"
            else -> null
        }
        return reason != null
    }

    override fun canContinueToUse(): Boolean = false

    override fun start() {
        val target = npc.target
        val why = reason ?: return
        if (NpcTargetService.loseTarget(npc, why)) {
            AiTrace.record(npc.uuid, npc.level().gameTime, "target_lost target=${target?.uuid} reason=$why")
        }
    }

    private companion object {
        const val LOSE_RANGE_FACTOR = 2.0
    }
}
