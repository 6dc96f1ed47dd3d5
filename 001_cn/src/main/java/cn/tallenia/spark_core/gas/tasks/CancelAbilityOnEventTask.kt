/*
 * Ends its ability as cancelled whenever the owner's component dispatches an event under the given
 * tag, for as long as the task is registered.
 */
package cn.tallenia.spark_core.gas.tasks

import cn.tallenia.spark_core.gas.Ability
import cn.tallenia.spark_core.gas.AbilityEvent
import cn.tallenia.spark_core.gas.AbilitySpec
import cn.tallenia.spark_core.gas.AbilityTask
import cn.tallenia.spark_core.gas.GameplayTag

internal class CancelAbilityOnEventTask(
    spec: AbilitySpec<*>,
    private val ability: Ability,
    private val eventTag: GameplayTag,
) : AbilityTask(spec) {
    /**
     * Kept in a field so unregisterListener receives the same function object that was registered;
     * a fresh lambda would be a different object.
     */
    private val listener: (AbilityEvent) -> Unit = { spec.endAbility(ability, wasCancelled = true) }

    override fun activate() {
        spec.asc.registerListener(eventTag, spec, listener)
    }

    override fun onDestroy(ownerFinished: Boolean) {
        spec.asc.unregisterListener(eventTag, spec, listener)
    }
}
