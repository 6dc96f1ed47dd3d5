package cn.velvatec.npc.control.combat_spacing

/**
 * [currentDistance] is horizontal; [requiredDistance] is null when no spacing applies.
 */
data class CombatSpacingEvaluation(
    val state: CombatSpacingState,
    val currentDistance: Double,
    val requiredDistance: Double?,
)
