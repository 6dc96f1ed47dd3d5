/*
 * Waits until a chosen attribute of the ability owner compares true against a fixed threshold,
 * then signals a completed result through the repeating-signal base class. The listener reacts to
 * later attribute changes, and activation also checks the current value, so a condition that
 * already holds signals at once. The triggerOnce flag goes to the base class. The listener is
 * registered in activate and removed in onDestroy.
 */
package cn.tallenia.spark_core.gas.tasks

import cn.tallenia.spark_core.gas.AbilityAttributeChangeEvent
import cn.tallenia.spark_core.gas.AbilityAttributeId
import cn.tallenia.spark_core.gas.AbilitySpec

class WaitAttributeThresholdTask(
    spec: AbilitySpec<*>,
    private val attribute: AbilityAttributeId,
    private val comparison: AttributeComparison,
    private val threshold: Double,
    private val triggerOnce: Boolean = true,
    onFinished: (AbilityTaskResult) -> Unit
) : RepeatingSignalAbilityTask(spec, triggerOnce, onFinished) {

    /**
     * Changes to other attributes, and new values that fail the comparison, are ignored. A passing
     * change sends the event's own payload.
     */
    private val listener: (AbilityAttributeChangeEvent) -> Unit = listener@{ event ->
        if (event.attribute != attribute || !passes(event.newValue)) return@listener
        signal(AbilityTaskResult.completed(payload = event.payload()))
    }

    override fun activate() {
        // The listener is registered before the current value is read, so a change made after that
        // read still reaches the listener.
        spec.asc.registerAttributeListener(listener)
        val current = spec.asc.getAttribute(attribute)
        if (passes(current)) {
            signal(AbilityTaskResult.completed(payload = mapOf("attribute" to attribute.path, "value" to current)))
        }
    }

    override fun onDestroy(ownerFinished: Boolean) {
        spec.asc.unregisterAttributeListener(listener)
    }

    /**
     * For example, with LESS_THAN and a threshold of 10.0, the value 9.5 passes and 10.0 fails.
     * EQUAL and NOT_EQUAL compare the Double values directly.
     */
    private fun passes(value: Double): Boolean = when (comparison) {
        AttributeComparison.LESS_THAN -> value < threshold
        AttributeComparison.LESS_OR_EQUAL -> value <= threshold
        AttributeComparison.GREATER_THAN -> value > threshold
        AttributeComparison.GREATER_OR_EQUAL -> value >= threshold
        AttributeComparison.EQUAL -> value == threshold
        AttributeComparison.NOT_EQUAL -> value != threshold
    }
}
