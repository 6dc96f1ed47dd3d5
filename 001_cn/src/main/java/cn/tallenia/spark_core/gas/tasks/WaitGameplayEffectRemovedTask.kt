/*
 * Specialises the effect-event wait to REMOVED events, optionally for a single effect id.
 */
package cn.tallenia.spark_core.gas.tasks

import cn.tallenia.spark_core.gas.AbilitySpec
import cn.tallenia.spark_core.gas.GameplayEffectEventType

class WaitGameplayEffectRemovedTask(
    spec: AbilitySpec<*>,
    effectId: String? = null,
    onFinished: (AbilityTaskResult) -> Unit
) : WaitGameplayEffectEventTask(spec, GameplayEffectEventType.REMOVED, effectId, onFinished)
