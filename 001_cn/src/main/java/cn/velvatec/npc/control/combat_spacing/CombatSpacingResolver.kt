package cn.velvatec.npc.control.combat_spacing

object CombatSpacingResolver {
    /** Each side keeps its own attack distance, so the two radii add up. */
    fun resolveRequiredDistance(ownerAttackDistance: Double, targetAttackDistance: Double): Double =
        CombatSpacingData.normalizeAttackDistance(ownerAttackDistance) +
            CombatSpacingData.normalizeAttackDistance(targetAttackDistance)

    /**
     * Exactly at the required distance counts as CLEAR. Example: normalized 2.0 and 1.5 require
     * 3.5, so 3.4 is BLOCKED.
     */
    fun evaluate(currentDistance: Double, requiredDistance: Double): CombatSpacingEvaluation {
        val state = if (currentDistance < requiredDistance) CombatSpacingState.BLOCKED else CombatSpacingState.CLEAR
        return CombatSpacingEvaluation(state, currentDistance, requiredDistance)
    }
}
