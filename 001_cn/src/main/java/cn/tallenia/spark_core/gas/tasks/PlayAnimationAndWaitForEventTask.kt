/*
 * Passes every argument unchanged to RequestGraphAnimationAndWaitTask and adds nothing, so it
 * behaves exactly like that task.
 */
package cn.tallenia.spark_core.gas.tasks

import cn.tallenia.spark_core.gas.AbilitySpec
import cn.tallenia.spark_core.gas.GameplayTag

class PlayAnimationAndWaitForEventTask(
    spec: AbilitySpec<*>,
    requestName: String,
    payload: Any?,
    completedTag: GameplayTag?,
    cancelledTag: GameplayTag?,
    timeoutTicks: Int,
    onFinished: (AbilityTaskResult) -> Unit
) : RequestGraphAnimationAndWaitTask(spec, requestName, payload, completedTag, cancelledTag, timeoutTicks, onFinished)
