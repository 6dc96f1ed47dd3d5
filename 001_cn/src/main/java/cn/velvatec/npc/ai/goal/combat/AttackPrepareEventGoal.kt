/*
 * Fires an attack prepare runtime event at most once per base melee interval while the current
 * target is within melee range. The top-level helpers turn the last fire tick and the configured
 * interval into the earliest tick allowed. canUse checks the goal switch, the target, the range
 * and that gate. start records the tick and emits the event; the goal then ends at once.
 */
package cn.velvatec.npc.ai.goal.combat

import cn.velvatec.npc.ai.targeting.NpcTargetService
import cn.velvatec.npc.entity.BlankNpcEntity
import cn.velvatec.npc.entity.data.config.NpcCombatConfig
import cn.velvatec.npc.event.runtime.NpcCombatRuntimeEvent
import cn.velvatec.npc.event.runtime.NpcRuntimeEvents
import java.util.EnumSet
import net.minecraft.world.entity.ai.goal.Goal

internal fun normalizeAttackPrepareIntervalTicks(
    ticks: Int
): Int = NpcCombatConfig.normalizeBaseMeleeIntervalTicks(ticks)

internal fun nextAttackPrepareAllowedTick(
    lastAttackPrepareTick: Long,
    attackIntervalTicks: Int
): Long {
    // Long.MIN_VALUE means the goal has never fired, so the sentinel is returned as is and any
    // game time passes the check. Otherwise, with a normalized interval of 20, a prepare at tick
    // 100 allows the next one at tick 120.
    if (lastAttackPrepareTick == Long.MIN_VALUE) return Long.MIN_VALUE
    return lastAttackPrepareTick + normalizeAttackPrepareIntervalTicks(attackIntervalTicks)
}

internal fun isAttackPrepareIntervalElapsed(
    currentTick: Long,
    lastAttackPrepareTick: Long,
    attackIntervalTicks: Int
): Boolean = currentTick >= nextAttackPrepareAllowedTick(lastAttackPrepareTick, attackIntervalTicks)

/**
 * Announces that the NPC gets ready to attack: once its target is within melee range and the base
 * melee interval has passed since the last time, an attack prepare event goes out (the state tree
 * takes it as `entity.attack_prepare`).
 */
class AttackPrepareEventGoal(private val npc: BlankNpcEntity) : Goal() {
    private var lastAttackPrepareTick = Long.MIN_VALUE

    init {
        flags = EnumSet.of(Flag.LOOK)
    }

    override fun canUse(): Boolean {
        if (!npc.isGoalEnabled(GOAL_ID)) return false
        val target = NpcTargetService.getCurrentTarget(npc) ?: return false
        val combat = npc.npcData.combat
        return npc.distanceTo(target) <= combat.meleeRange &&
            isAttackPrepareIntervalElapsed(npc.level().gameTime, lastAttackPrepareTick, combat.baseMeleeInterval)
    }

    // Returning false makes each activation last a single tick, so the interval check in canUse
    // alone sets the firing rate.
    override fun canContinueToUse(): Boolean = false

    override fun start() {
        // The target is read again here; if it is gone, start returns before the tick is recorded,
        // so the interval does not restart.
        val target = NpcTargetService.getCurrentTarget(npc) ?: return
        lastAttackPrepareTick = npc.level().gameTime
        NpcRuntimeEvents.emitCombat(NpcCombatRuntimeEvent.AttackPrepare(npc.uuid, target, npc.distanceTo(target).toDouble()))
    }

    companion object {
        const val GOAL_ID = "attack_prepare"
    }
}
