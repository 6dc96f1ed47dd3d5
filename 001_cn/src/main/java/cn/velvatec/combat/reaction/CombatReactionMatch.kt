/*
 * Pairs an output with a rule id that may be null.
 */
package cn.velvatec.combat.reaction

data class CombatReactionMatch(
    val ruleId: String?,
    val output: CombatReactionOutput
)
