/*
 * Completes after a set number of ticks and reports the result through onFinished before ending.
 */
package cn.tallenia.spark_core.gas.tasks

import cn.tallenia.spark_core.gas.AbilitySpec
import cn.tallenia.spark_core.gas.AbilityTask

class WaitDelayAbilityTask(
    spec: AbilitySpec<*>,
    ticks: Int,
    private val onFinished: (AbilityTaskResult) -> Unit
) : AbilityTask(spec) {
    /**
     * A negative count becomes 0, so the task completes as soon as it is activated.
     */
    private var remainingTicks = ticks.coerceAtLeast(0)

    override fun activate() {
        if (remainingTicks == 0) finish(AbilityTaskResult.completed())
    }

    override fun tick() {
        if (isFinished() || remainingTicks <= 0) return
        remainingTicks--
        if (remainingTicks <= 0) finish(AbilityTaskResult.completed())
    }

    /**
     * The isFinished guard means onFinished runs at most once, and it runs before end(false).
     */
    private fun finish(result: AbilityTaskResult) {
        if (isFinished()) return
        onFinished(result)
        end(false)
    }
}
