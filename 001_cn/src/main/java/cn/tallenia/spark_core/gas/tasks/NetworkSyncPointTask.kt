/*
 * Finishes when a sync event with the same name, and a matching activation id, reaches the
 * ability's system, or finishes with a timeout result. activate registers the listener, may emit
 * the event itself, and checks for an already expired timeout. onDestroy removes the listener, and
 * finish reports only the first outcome.
 */
package cn.tallenia.spark_core.gas.tasks

import cn.tallenia.spark_core.gas.AbilityActivationId
import cn.tallenia.spark_core.gas.AbilityNetworkSyncEvent
import cn.tallenia.spark_core.gas.AbilitySpec

class NetworkSyncPointTask(
    spec: AbilitySpec<*>,
    private val name: String,
    private val activationId: AbilityActivationId = AbilityActivationId.NONE,
    private val sendOnActivate: Boolean = false,
    private val payload: Any? = null,
    timeoutTicks: Int = -1,
    onFinished: (AbilityTaskResult) -> Unit
) : OneShotAbilityTask(spec, onFinished) {
    private val timeout = TimeoutCounter(timeoutTicks)
    /**
     * A NONE activation id accepts events from any activation. An event without a payload yields a
     * map naming the sync point.
     */
    private val listener: (AbilityNetworkSyncEvent) -> Unit = { event ->
        if (event.name == name && (activationId == AbilityActivationId.NONE || event.activationId == activationId)) {
            finish(AbilityTaskResult.completed(payload = event.payload ?: mapOf("sync" to name)))
        }
    }

    override fun activate() {
        spec.asc.registerNetworkSyncListener(listener)
        if (sendOnActivate) {
            spec.asc.handleNetworkSyncPoint(AbilityNetworkSyncEvent(name, activationId, payload))
        }
        if (timeout.expiredImmediately) finish(AbilityTaskResult.timeout())
    }

    override fun tick() {
        if (timeout.enabled && timeout.tick()) finish(AbilityTaskResult.timeout())
    }

    override fun onDestroy(ownerFinished: Boolean) {
        spec.asc.unregisterNetworkSyncListener(listener)
    }
}
