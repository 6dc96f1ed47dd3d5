/*
 * Tests one named field with an operator against value and an optional secondValue; defaults to
 * text equality.
 */
package cn.velvatec.combat.reaction

data class CombatReactionCondition(
    val field: String = "",
    val valueType: CombatReactionValueType = CombatReactionValueType.TEXT,
    val operator: CombatReactionOperator = CombatReactionOperator.EQUALS,
    val value: String = "",
    val secondValue: String = ""
)
