/*
 * An attribute key by path, and one change of its value with the effect that caused it, if any.
 */
package cn.tallenia.spark_core.gas

data class AbilityAttributeId(val path: String)

data class AbilityAttributeChangeEvent(
    val attribute: AbilityAttributeId,
    val oldValue: Double,
    val newValue: Double,
    val source: GameplayEffectSpec? = null,
)
