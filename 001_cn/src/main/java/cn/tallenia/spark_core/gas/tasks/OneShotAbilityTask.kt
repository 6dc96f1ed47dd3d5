/*
 * Base for tasks that report one result. finish calls the callback and then ends the task, and it
 * ignores any later call or any call after the task has finished.
 */
package cn.tallenia.spark_core.gas.tasks

import cn.tallenia.spark_core.gas.AbilitySpec
import cn.tallenia.spark_core.gas.AbilityTask

abstract class OneShotAbilityTask(
    spec: AbilitySpec<*>,
    private val onFinished: (AbilityTaskResult) -> Unit
) : AbilityTask(spec) {
    private var signalled = false

    protected fun finish(result: AbilityTaskResult, ownerFinished: Boolean = false) {
        if (signalled || isFinished()) return
        signalled = true
        onFinished(result)
        end(ownerFinished)
    }
}
