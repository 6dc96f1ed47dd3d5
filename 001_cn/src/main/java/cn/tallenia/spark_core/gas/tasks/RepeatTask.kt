/*
 * Calls onRepeat with a running count that starts at 1. After maxCount calls it finishes with the
 * count as its payload. When maxCount is zero or less, it never finishes by itself.
 */
package cn.tallenia.spark_core.gas.tasks

import cn.tallenia.spark_core.gas.AbilitySpec

class RepeatTask(
    spec: AbilitySpec<*>,
    private val intervalTicks: Int,
    private val maxCount: Int,
    private val onRepeat: (Int) -> Unit,
    onFinished: (AbilityTaskResult) -> Unit
) : OneShotAbilityTask(spec, onFinished) {
    /**
     * Intervals below 1 act as 1. With interval 3, calls fire on ticks 3, 6 and 9.
     */
    private var ticks = intervalTicks.coerceAtLeast(1)
    private var count = 0

    override fun tick() {
        ticks--
        if (ticks > 0) return
        count++
        onRepeat(count)
        if (maxCount > 0 && count >= maxCount) {
            finish(AbilityTaskResult.completed(payload = mapOf("count" to count)))
        } else {
            ticks = intervalTicks.coerceAtLeast(1)
        }
    }
}
