/*
 * Finishes on the first COMMITTED lifecycle event, from any ability when abilityId is null,
 * otherwise only from the matching registry key.
 */
package cn.tallenia.spark_core.gas.tasks

import cn.tallenia.spark_core.gas.AbilityLifecyclePhase
import cn.tallenia.spark_core.gas.AbilitySpec

class WaitAbilityCommitTask(
    spec: AbilitySpec<*>,
    private val abilityId: String? = null,
    onFinished: (AbilityTaskResult) -> Unit,
) : WaitAbilityLifecycleTask(spec, AbilityLifecyclePhase.COMMITTED, abilityId, onFinished)
