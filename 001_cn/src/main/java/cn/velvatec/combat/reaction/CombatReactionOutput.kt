/*
 * Result of a reaction: an animation id, empty by default.
 */
package cn.velvatec.combat.reaction

data class CombatReactionOutput(
    val animationId: String = ""
)
