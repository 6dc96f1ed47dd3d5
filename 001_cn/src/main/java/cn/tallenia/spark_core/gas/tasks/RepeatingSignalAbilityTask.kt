/*
 * Base for tasks that may signal repeatedly. Each signal goes to the callback, but with
 * triggerOnce only the first one is passed on, and that signal then ends the task.
 */
package cn.tallenia.spark_core.gas.tasks

import cn.tallenia.spark_core.gas.AbilitySpec
import cn.tallenia.spark_core.gas.AbilityTask

abstract class RepeatingSignalAbilityTask(
    spec: AbilitySpec<*>,
    private val triggerOnce: Boolean,
    private val onFinished: (AbilityTaskResult) -> Unit
) : AbilityTask(spec) {
    private var signalled = false

    protected fun signal(result: AbilityTaskResult) {
        if (triggerOnce && signalled) return
        if (triggerOnce) signalled = true
        onFinished(result)
        if (triggerOnce) end(false)
    }
}
