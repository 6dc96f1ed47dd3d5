/*
 * One column: a field name and its value type, text by default.
 */
package cn.velvatec.combat.reaction

data class CombatReactionColumn(
    val field: String,
    val valueType: CombatReactionValueType = CombatReactionValueType.TEXT
)
