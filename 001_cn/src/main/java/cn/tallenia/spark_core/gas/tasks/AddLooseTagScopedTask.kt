package cn.tallenia.spark_core.gas.tasks

import cn.tallenia.spark_core.gas.AbilitySpec
import cn.tallenia.spark_core.gas.AbilityTask
import cn.tallenia.spark_core.gas.GameplayTag

/**
 * Holds [tags] as loose tags on the component for as long as the task lives, which for a scoped
 * task is until its ability ends.
 */
open class AddLooseTagScopedTask(
    spec: AbilitySpec<*>,
    private val tags: Set<GameplayTag>,
) : AbilityTask(spec) {
    override fun activate() {
        tags.forEach { spec.asc.addLooseTag(it) }
    }

    /**
     * Loose tags are counted, so this removes only its own adds; the same tag added by another
     * source stays.
     */
    override fun onDestroy(ownerFinished: Boolean) {
        tags.forEach { spec.asc.removeLooseTag(it) }
    }
}
