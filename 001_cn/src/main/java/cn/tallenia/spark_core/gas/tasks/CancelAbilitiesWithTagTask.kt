/*
 * Cancels every ability on the owner's component that carries a given tag, then finishes at once
 * with the number of abilities cancelled.
 */
package cn.tallenia.spark_core.gas.tasks

import cn.tallenia.spark_core.gas.AbilitySpec
import cn.tallenia.spark_core.gas.GameplayTag

internal class CancelAbilitiesWithTagTask(
    spec: AbilitySpec<*>,
    private val tag: GameplayTag,
    onFinished: (AbilityTaskResult) -> Unit,
) : OneShotAbilityTask(spec, onFinished) {
    override fun activate() {
        val count = spec.asc.cancelAbilitiesWithTag(tag)
        // The count comes from cancelAbilitiesWithTag and may be zero when nothing matched.
        finish(AbilityTaskResult.completed(payload = mapOf("cancelled_count" to count)))
    }
}
