/*
 * Holds a loose state tag on the owner's ability system from activate until onDestroy. It
 * completes when a non-negative tick count runs out, and a count of zero completes during activate
 * itself.
 */
package cn.tallenia.spark_core.gas.tasks

import cn.tallenia.spark_core.gas.AbilitySpec
import cn.tallenia.spark_core.gas.GameplayTag

class StartAbilityStateTask(
    spec: AbilitySpec<*>,
    stateName: String,
    durationTicks: Int = -1,
    onFinished: (AbilityTaskResult) -> Unit = {},
) : OneShotAbilityTask(spec, onFinished) {
    // The name is trimmed and spaces become underscores, so " heavy guard" becomes
    // ability.state.heavy_guard.
    private val tag = GameplayTag("ability.state." + stateName.trim().replace(' ', '_'))
    private val timeout = TimeoutCounter(durationTicks)

    override fun activate() {
        spec.asc.addLooseTag(tag)
        if (timeout.expiredImmediately) finish(AbilityTaskResult.completed())
    }

    override fun tick() {
        if (timeout.enabled && timeout.tick()) {
            finish(AbilityTaskResult.completed())
        }
    }

    override fun onDestroy(ownerFinished: Boolean) {
        spec.asc.removeLooseTag(tag)
    }
}
