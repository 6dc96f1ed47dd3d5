/*
 * Finishes on the first ACTIVATED lifecycle event, from any ability when abilityId is null,
 * otherwise only from the matching registry key.
 */
package cn.tallenia.spark_core.gas.tasks

import cn.tallenia.spark_core.gas.AbilityLifecyclePhase
import cn.tallenia.spark_core.gas.AbilitySpec

class WaitAbilityActivateTask(
    spec: AbilitySpec<*>,
    private val abilityId: String? = null,
    onFinished: (AbilityTaskResult) -> Unit,
) : WaitAbilityLifecycleTask(spec, AbilityLifecyclePhase.ACTIVATED, abilityId, onFinished)
