/*
 * Standard field names for reaction conditions, plus the left and right values used for the attack
 * hand field.
 */
package cn.velvatec.combat.reaction

object CombatReactionStandardFields {
    const val HIT_TYPE: String = "Type"
    const val HIT_STRENGTH: String = "Strength"
    const val ATTACK_HAND: String = "AttackHand"
    const val ATTACK_HAND_LEFT: String = "left"
    const val ATTACK_HAND_RIGHT: String = "right"
    const val IS_DEAD: String = "IsDead"
}
