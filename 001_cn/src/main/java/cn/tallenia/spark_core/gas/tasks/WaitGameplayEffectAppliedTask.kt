/*
 * Specialises the effect-event wait to APPLIED events, optionally for a single effect id.
 */
package cn.tallenia.spark_core.gas.tasks

import cn.tallenia.spark_core.gas.AbilitySpec
import cn.tallenia.spark_core.gas.GameplayEffectEventType

class WaitGameplayEffectAppliedTask(
    spec: AbilitySpec<*>,
    effectId: String? = null,
    onFinished: (AbilityTaskResult) -> Unit
) : WaitGameplayEffectEventTask(spec, GameplayEffectEventType.APPLIED, effectId, onFinished)
