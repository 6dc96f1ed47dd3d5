/*
 * Completes once when a gameplay effect event of the configured type arrives, optionally only for
 * one effect id. Its subclasses fix the event type. The listener is registered in activate and
 * removed in onDestroy.
 */
package cn.tallenia.spark_core.gas.tasks

import cn.tallenia.spark_core.gas.AbilitySpec
import cn.tallenia.spark_core.gas.GameplayEffectEvent
import cn.tallenia.spark_core.gas.GameplayEffectEventType

open class WaitGameplayEffectEventTask(
    spec: AbilitySpec<*>,
    private val eventType: GameplayEffectEventType,
    private val effectId: String?,
    onFinished: (AbilityTaskResult) -> Unit
) : OneShotAbilityTask(spec, onFinished) {
    private val listener: (GameplayEffectEvent) -> Unit = listener@{ event ->
        if (event.type != eventType) return@listener
        // A null effectId accepts any effect. When an id is set, an event whose spec is null is
        // rejected.
        if (effectId != null && event.spec?.id != effectId) return@listener
        finish(AbilityTaskResult.completed(payload = event.payload()))
    }

    override fun activate() {
        spec.asc.registerEffectListener(listener)
    }

    override fun onDestroy(ownerFinished: Boolean) {
        spec.asc.unregisterEffectListener(listener)
    }
}
