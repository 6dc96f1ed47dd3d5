/*
 * Specialises the effect-event wait to BLOCKED_IMMUNITY events, optionally restricted to a single
 * effect id.
 */
package cn.tallenia.spark_core.gas.tasks

import cn.tallenia.spark_core.gas.AbilitySpec
import cn.tallenia.spark_core.gas.GameplayEffectEventType

class WaitGameplayEffectBlockedImmunityTask(
    spec: AbilitySpec<*>,
    effectId: String? = null,
    onFinished: (AbilityTaskResult) -> Unit
) : WaitGameplayEffectEventTask(spec, GameplayEffectEventType.BLOCKED_IMMUNITY, effectId, onFinished)
