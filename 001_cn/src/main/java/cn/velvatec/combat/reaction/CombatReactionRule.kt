/*
 * A rule with an id, conditions and an output; it is enabled and has no conditions by default.
 */
package cn.velvatec.combat.reaction

data class CombatReactionRule(
    val id: String,
    val displayName: String = "",
    val enabled: Boolean = true,
    val conditions: List<CombatReactionCondition> = emptyList(),
    val output: CombatReactionOutput = CombatReactionOutput()
)
