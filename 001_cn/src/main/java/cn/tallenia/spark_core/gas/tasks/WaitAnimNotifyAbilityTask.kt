/*
 * Waits for gameplay events carrying the notify tag, handing the once flag and the timeout
 * straight to the gameplay event task.
 */
package cn.tallenia.spark_core.gas.tasks

import cn.tallenia.spark_core.gas.AbilitySpec
import cn.tallenia.spark_core.gas.GameplayTag

class WaitAnimNotifyAbilityTask(
    spec: AbilitySpec<*>,
    notifyTag: GameplayTag,
    oneTriggered: Boolean = true,
    timeoutTicks: Int = -1,
    onSignal: (AbilityTaskResult) -> Unit,
) : WaitGameplayEventAbilityTask(spec, notifyTag, oneTriggered, timeoutTicks, onSignal)
