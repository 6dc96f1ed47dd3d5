/*
 * Finishes once numerator divided by denominator meets the chosen comparison against the
 * threshold. It checks on activate and again after each change to either attribute, until
 * onDestroy unregisters the listener. The payload carries the ratio and both attribute paths.
 */
package cn.tallenia.spark_core.gas.tasks

import cn.tallenia.spark_core.gas.AbilityAttributeChangeEvent
import cn.tallenia.spark_core.gas.AbilityAttributeId
import cn.tallenia.spark_core.gas.AbilitySpec

class WaitAttributeRatioThresholdTask(
    spec: AbilitySpec<*>,
    private val numerator: AbilityAttributeId,
    private val denominator: AbilityAttributeId,
    private val comparison: AttributeComparison,
    private val threshold: Double,
    onFinished: (AbilityTaskResult) -> Unit,
) : OneShotAbilityTask(spec, onFinished) {
    private val listener: (AbilityAttributeChangeEvent) -> Unit = {
        if (it.attribute == numerator || it.attribute == denominator) check()
    }

    override fun activate() {
        spec.asc.registerAttributeListener(listener)
        // Checking right after registration lets a ratio that already passes finish without
        // waiting for a change.
        check()
    }

    override fun onDestroy(ownerFinished: Boolean) {
        spec.asc.unregisterAttributeListener(listener)
    }

    private fun check() {
        val den = spec.asc.getAttribute(denominator)
        // A zero denominator skips the check instead of dividing, so the task keeps waiting for
        // the next change.
        if (den == 0.0) return
        val ratio = spec.asc.getAttribute(numerator) / den
        val passes = when (comparison) {
            AttributeComparison.LESS_THAN -> ratio < threshold
            AttributeComparison.LESS_OR_EQUAL -> ratio <= threshold
            AttributeComparison.GREATER_THAN -> ratio > threshold
            AttributeComparison.GREATER_OR_EQUAL -> ratio >= threshold
            // EQUAL and NOT_EQUAL compare doubles exactly, so a ratio of 1.0 / 3.0 does not equal
            // a threshold written as 0.333.
            AttributeComparison.EQUAL -> ratio == threshold
            AttributeComparison.NOT_EQUAL -> ratio != threshold
        }
        if (passes) finish(
            AbilityTaskResult.completed(
                payload = mapOf(
                    "ratio" to ratio,
                    "numerator" to numerator.path,
                    "denominator" to denominator.path
                )
            )
        )
    }
}
