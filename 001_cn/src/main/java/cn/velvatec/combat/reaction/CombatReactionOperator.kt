/*
 * Comparison operators for conditions, each carrying a Chinese display label.
 */
package cn.velvatec.combat.reaction

enum class CombatReactionOperator(val displayName: String) {
    ANY("任意"),
    EXISTS("字段存在"),
    EQUALS("等于"),
    NOT_EQUALS("不等于"),
    GREATER_THAN("大于"),
    GREATER_OR_EQUAL("大于等于"),
    LESS_THAN("小于"),
    LESS_OR_EQUAL("小于等于"),
    BETWEEN("范围内")
}
