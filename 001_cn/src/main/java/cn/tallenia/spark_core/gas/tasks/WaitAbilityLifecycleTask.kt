/*
 * Listens to the owner's ability lifecycle events from activate until onDestroy. It finishes on
 * the first event whose phase matches and, when abilityId is set, whose ability registry key
 * string equals it. The payload maps the lowercased phase, ability id, activation id and cancelled
 * flag.
 */
package cn.tallenia.spark_core.gas.tasks

import cn.tallenia.spark_core.gas.AbilityLifecycleEvent
import cn.tallenia.spark_core.gas.AbilityLifecyclePhase
import cn.tallenia.spark_core.gas.AbilitySpec

open class WaitAbilityLifecycleTask(
    spec: AbilitySpec<*>,
    private val phase: AbilityLifecyclePhase,
    private val abilityId: String?,
    onFinished: (AbilityTaskResult) -> Unit,
) : OneShotAbilityTask(spec, onFinished) {
    private val listener: (AbilityLifecycleEvent) -> Unit = { event ->
        if (event.phase == phase && matches(event)) {
            finish(
                AbilityTaskResult.completed(
                    payload = mapOf(
                        "phase" to event.phase.name.lowercase(),
                        "ability_id" to runCatching { event.spec.abilityType.registryKey.toString() }.getOrNull(),
                        "activation_id" to event.activationId.value,
                        "was_cancelled" to event.wasCancelled,
                    )
                )
            )
        }
    }

    override fun activate() {
        spec.asc.registerLifecycleListener(listener)
    }

    override fun onDestroy(ownerFinished: Boolean) {
        spec.asc.unregisterLifecycleListener(listener)
    }

    private fun matches(event: AbilityLifecycleEvent): Boolean {
        // If reading the registry key throws, the key counts as null, so the match fails whenever
        // abilityId is set.
        if (abilityId != null && runCatching { event.spec.abilityType.registryKey.toString() }.getOrNull() != abilityId) return false
        return true
    }
}
