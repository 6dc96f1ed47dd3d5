/*
 * Holds the operator rules the validator relies on: which operators need a value, and which
 * operators each value type allows.
 */
@file:JvmName("CombatReactionTableValidatorKt")

package cn.velvatec.combat.reaction

/**
 * ANY and EXISTS take no value; every other operator does.
 */
fun CombatReactionOperator.requiresValue(): Boolean =
    this !in setOf(CombatReactionOperator.ANY, CombatReactionOperator.EXISTS)

fun CombatReactionValueType.allowedOperators(): List<CombatReactionOperator> =
    when (this) {
        CombatReactionValueType.TEXT,
        CombatReactionValueType.BOOLEAN,
        -> listOf(
            CombatReactionOperator.ANY,
            CombatReactionOperator.EXISTS,
            CombatReactionOperator.EQUALS,
            CombatReactionOperator.NOT_EQUALS,
        )

        CombatReactionValueType.NUMBER -> CombatReactionOperator.entries
    }
