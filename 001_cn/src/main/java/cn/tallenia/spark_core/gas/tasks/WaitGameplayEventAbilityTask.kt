/*
 * Forwards gameplay events carrying a tag to onSignal, ending after the first event by default. It
 * can also end with a timeout after a number of ticks. A blank tag cancels at activation without
 * registering anything. With oneTriggered, the signalled flag lets onSignal see a single result,
 * whether that is an event, a timeout or a cancel.
 */
package cn.tallenia.spark_core.gas.tasks

import cn.tallenia.spark_core.gas.AbilityEvent
import cn.tallenia.spark_core.gas.AbilitySpec
import cn.tallenia.spark_core.gas.AbilityTask
import cn.tallenia.spark_core.gas.GameplayTag

open class WaitGameplayEventAbilityTask(
    spec: AbilitySpec<*>,
    private val tag: GameplayTag,
    private val oneTriggered: Boolean = true,
    timeoutTicks: Int = -1,
    private val onSignal: (AbilityTaskResult) -> Unit
) : AbilityTask(spec) {
    /**
     * With oneTriggered false, the task keeps running and forwards each matching event.
     */
    private val listener: (AbilityEvent) -> Unit = {
        signal(AbilityTaskResult.completed(it))
        if (oneTriggered) end(false)
    }
    /**
     * A negative value disables the timeout, and 0 times out during activate. With 3, the ticks
     * count 3→2→1→0 and the third tick signals a timeout.
     */
    private var remainingTicks = timeoutTicks
    private var signalled = false

    override fun activate() {
        // The task cancels and ends before registering, so no listener needs removing for a blank
        // tag.
        if (tag.path.isBlank()) {
            signal(AbilityTaskResult.cancelled("empty_tag"))
            end(false)
            return
        }
        spec.asc.registerListener(tag, spec, listener)
        if (remainingTicks == 0) {
            signal(AbilityTaskResult.timeout())
            end(false)
        }
    }

    override fun tick() {
        // The return on a negative count leaves a disabled timeout untouched.
        if (isFinished() || remainingTicks < 0) return
        remainingTicks--
        if (remainingTicks <= 0) {
            signal(AbilityTaskResult.timeout())
            end(false)
        }
    }

    override fun onDestroy(ownerFinished: Boolean) {
        spec.asc.unregisterListener(tag, spec, listener)
    }

    /**
     * Results after the first are dropped only in one-shot mode.
     */
    private fun signal(result: AbilityTaskResult) {
        if (oneTriggered && signalled) return
        if (oneTriggered) signalled = true
        onSignal(result)
    }
}
