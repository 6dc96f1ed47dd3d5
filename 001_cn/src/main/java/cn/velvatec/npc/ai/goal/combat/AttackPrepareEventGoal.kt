package cn.velvatec.npc.ai.goal.combat

import cn.velvatec.npc.entity.data.config.NpcCombatConfig

internal fun normalizeAttackPrepareIntervalTicks(
    ticks: Int
): Int = NpcCombatConfig.normalizeBaseMeleeIntervalTicks(ticks)

/**
 * Long.MIN_VALUE means no attack has been prepared yet, so the earliest allowed tick stays
 * MIN_VALUE and any current tick passes.
 */
internal fun nextAttackPrepareAllowedTick(
    lastAttackPrepareTick: Long,
    attackIntervalTicks: Int
): Long {
    if (lastAttackPrepareTick == Long.MIN_VALUE) return Long.MIN_VALUE
    return lastAttackPrepareTick + normalizeAttackPrepareIntervalTicks(attackIntervalTicks)
}

internal fun isAttackPrepareIntervalElapsed(
    currentTick: Long,
    lastAttackPrepareTick: Long,
    attackIntervalTicks: Int
): Boolean = currentTick >= nextAttackPrepareAllowedTick(lastAttackPrepareTick, attackIntervalTicks)
