/*
 * Lists the kinds of value a condition holds, each with a display name.
 */
package cn.velvatec.combat.reaction

enum class CombatReactionValueType(val displayName: String) {
    TEXT("文本"),
    NUMBER("数值"),
    BOOLEAN("是非")
}
