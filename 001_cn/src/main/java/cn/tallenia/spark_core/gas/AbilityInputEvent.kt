/*
 * Holds one ability input press or release.
 */
package cn.tallenia.spark_core.gas

data class AbilityInputEvent(
    val input: String,
    val pressed: Boolean,
    val activationId: AbilityActivationId = AbilityActivationId.NONE,
    val payload: Any? = null,
)
