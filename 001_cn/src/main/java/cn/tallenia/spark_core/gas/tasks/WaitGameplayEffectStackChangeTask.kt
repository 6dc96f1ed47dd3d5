/*
 * Specialises the effect-event wait to STACK_CHANGED events, optionally for a single effect id.
 */
package cn.tallenia.spark_core.gas.tasks

import cn.tallenia.spark_core.gas.AbilitySpec
import cn.tallenia.spark_core.gas.GameplayEffectEventType

class WaitGameplayEffectStackChangeTask(
    spec: AbilitySpec<*>,
    effectId: String? = null,
    onFinished: (AbilityTaskResult) -> Unit
) : WaitGameplayEffectEventTask(spec, GameplayEffectEventType.STACK_CHANGED, effectId, onFinished)
