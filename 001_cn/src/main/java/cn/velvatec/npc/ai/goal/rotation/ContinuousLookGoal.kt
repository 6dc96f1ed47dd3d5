package cn.velvatec.npc.ai.goal.rotation

import cn.velvatec.npc.ai.rotation.runtime.NpcRotationCenter
import cn.velvatec.npc.ai.rotation.runtime.NpcRotationStaring
import cn.velvatec.npc.ai.targeting.NpcTargetService
import cn.velvatec.npc.entity.BlankNpcEntity
import java.util.EnumSet
import net.minecraft.world.entity.ai.goal.Goal
import net.minecraft.world.phys.Vec3

/**
 * Keeps the NPC's head on what it stares at (a staring target set by a node), else on its attack
 * target, refreshing the continuous look request each tick; it lapses on its own once this stops.
 */
class ContinuousLookGoal(private val npc: BlankNpcEntity) : Goal() {
    init {
        // Holding LOOK keeps other look goals from running alongside it.
        flags = EnumSet.of(Flag.LOOK)
    }

    /**
     * Goal's default canContinueToUse calls canUse, so the goal also stops once there is nothing
     * to look at.
     */
    override fun canUse(): Boolean = npc.isGoalEnabled(GOAL_ID) && lookPosition() != null

    /**
     * Refreshed every tick so the continuous look request does not lapse while the goal runs.
     */
    override fun requiresUpdateEveryTick(): Boolean = true

    override fun tick() {
        NpcRotationCenter.keepContinuousLookAtPosition(npc, lookPosition())
    }

    private fun lookPosition(): Vec3? =
        NpcRotationStaring.targetPosition(npc) ?: NpcTargetService.getCurrentTarget(npc)?.eyePosition

    companion object {
        const val GOAL_ID = "continuous_look"
    }
}
