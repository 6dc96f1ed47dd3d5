/*
 * A named sync point, optionally tied to one activation, carrying a payload.
 */
package cn.tallenia.spark_core.gas

data class AbilityNetworkSyncEvent(
    val name: String,
    val activationId: AbilityActivationId = AbilityActivationId.NONE,
    val payload: Any? = null,
)
