/*
 * Signals with the event's payload whenever the owner's ability system reports a change to the
 * chosen attribute, listening from activate until onDestroy. The triggerOnce flag goes to the
 * repeating signal base.
 */
package cn.tallenia.spark_core.gas.tasks

import cn.tallenia.spark_core.gas.AbilityAttributeChangeEvent
import cn.tallenia.spark_core.gas.AbilityAttributeId
import cn.tallenia.spark_core.gas.AbilitySpec

class WaitAttributeChangeTask(
    spec: AbilitySpec<*>,
    private val attribute: AbilityAttributeId,
    private val triggerOnce: Boolean = true,
    onFinished: (AbilityTaskResult) -> Unit,
) : RepeatingSignalAbilityTask(spec, triggerOnce, onFinished) {
    private val listener: (AbilityAttributeChangeEvent) -> Unit = { event ->
        if (event.attribute == attribute) {
            signal(AbilityTaskResult.completed(payload = event.payload()))
        }
    }

    override fun activate() {
        spec.asc.registerAttributeListener(listener)
    }

    override fun onDestroy(ownerFinished: Boolean) {
        spec.asc.unregisterAttributeListener(listener)
    }
}
