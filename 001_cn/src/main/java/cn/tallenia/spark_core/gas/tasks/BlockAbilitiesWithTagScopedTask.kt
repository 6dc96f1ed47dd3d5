/*
 * Adds each given tag to the ability system's blocked tags on activation. It removes the same tags
 * on destroy, whether or not ownerFinished is true, so the block lasts the task's lifetime.
 */
package cn.tallenia.spark_core.gas.tasks

import cn.tallenia.spark_core.gas.AbilitySpec
import cn.tallenia.spark_core.gas.AbilityTask
import cn.tallenia.spark_core.gas.GameplayTag

class BlockAbilitiesWithTagScopedTask(
    spec: AbilitySpec<*>,
    private val tags: Set<GameplayTag>,
) : AbilityTask(spec) {
    override fun activate() {
        tags.forEach { tag ->
            spec.asc.addBlockedAbilityTag(tag)
        }
    }

    override fun onDestroy(ownerFinished: Boolean) {
        tags.forEach { tag ->
            spec.asc.removeBlockedAbilityTag(tag)
        }
    }
}
