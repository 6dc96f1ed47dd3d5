/*
 * Completes when the named input is pressed while a combo window is open, and cancels when an
 * optional close tag fires. Without an open tag the window starts open; with one it opens only
 * when that tag's event arrives. Input and tag listeners are registered in activate and removed in
 * onDestroy, and a TimeoutCounter can end the wait with a timeout result.
 */
package cn.tallenia.spark_core.gas.tasks

import cn.tallenia.spark_core.gas.AbilityEvent
import cn.tallenia.spark_core.gas.AbilityInputEvent
import cn.tallenia.spark_core.gas.AbilitySpec
import cn.tallenia.spark_core.gas.GameplayTag

class WaitComboWindowTask(
    spec: AbilitySpec<*>,
    private val input: String,
    openWindowTag: GameplayTag? = null,
    closeWindowTag: GameplayTag? = null,
    timeoutTicks: Int,
    onFinished: (AbilityTaskResult) -> Unit
) : OneShotAbilityTask(spec, onFinished) {
    /**
     * A null open tag means no opening event is needed, so the window is open from the start.
     */
    private var open = openWindowTag == null
    private val timeout = TimeoutCounter(timeoutTicks)

    private val inputListener: (AbilityInputEvent) -> Unit = listener@{ event ->
        if (!open || !event.pressed || event.input != input) return@listener
        finish(AbilityTaskResult.completed(payload = mapOf("input" to input)))
    }

    /**
     * A close-tag event cancels even if the window never opened. When one tag matches both, the
     * window opens and is then closed and cancelled by the same event.
     */
    private val eventListener: (AbilityEvent) -> Unit = listener@{ event ->
        if (openWindowTag != null && event.tag.matches(openWindowTag)) open = true
        if (closeWindowTag != null && event.tag.matches(closeWindowTag)) {
            open = false
            finish(AbilityTaskResult.cancelled("combo_window_closed"))
        }
    }
    /**
     * Duplicates by path are dropped, so two tags sharing a path register the shared listener once
     * and unregister it once.
     */
    private val tags = listOfNotNull(openWindowTag, closeWindowTag).distinctBy { it.path }

    override fun activate() {
        spec.asc.registerInputListener(inputListener)
        tags.forEach { spec.asc.registerListener(it, spec, eventListener) }
        // This catches a counter that is already expired before any tick runs.
        if (timeout.expiredImmediately) finish(AbilityTaskResult.timeout())
    }

    override fun tick() {
        // Ticks are counted only while the counter is enabled.
        if (timeout.enabled && timeout.tick()) finish(AbilityTaskResult.timeout())
    }

    override fun onDestroy(ownerFinished: Boolean) {
        spec.asc.unregisterInputListener(inputListener)
        tags.forEach { spec.asc.unregisterListener(it, spec, eventListener) }
    }
}
