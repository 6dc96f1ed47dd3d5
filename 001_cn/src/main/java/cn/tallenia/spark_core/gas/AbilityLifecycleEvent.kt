/*
 * The phases an ability spec passes through, and the event reporting each phase with the
 * activation it belongs to.
 */
package cn.tallenia.spark_core.gas

enum class AbilityLifecyclePhase {
    ACTIVATED,
    COMMITTED,
    ENDED,
}

data class AbilityLifecycleEvent(
    val phase: AbilityLifecyclePhase,
    val spec: AbilitySpec<*>,
    val activationId: AbilityActivationId,
    val wasCancelled: Boolean = false,
)
