/*
 * Carries a task's outcome as a status plus optional payload, target data, reason, event and state
 * names. The factories fill only the fields each status uses, and the rest keep their defaults.
 */
package cn.tallenia.spark_core.gas.tasks

import cn.tallenia.spark_core.gas.AbilityEvent

/**
 * How a task ended: completed, cancelled (with a reason) or timed out, with what it found.
 */
data class AbilityTaskResult(
    val status: Status,
    val payload: Any? = null,
    val targetData: Any? = null,
    val reason: String? = null,
    val event: AbilityEvent? = null,
    val stateName: String = "",
    val stateGraphId: String = "",
) {
    enum class Status { COMPLETED, CANCELLED, TIMEOUT }

    val isCompleted: Boolean get() = status == Status.COMPLETED

    companion object {
        fun completed(payload: Any? = null, targetData: Any? = null): AbilityTaskResult =
            AbilityTaskResult(Status.COMPLETED, payload, targetData)

        fun cancelled(reason: String, targetData: Any? = null): AbilityTaskResult =
            AbilityTaskResult(Status.CANCELLED, targetData = targetData, reason = reason)

        /**
         * A timeout always carries the reason "timeout", so callers that read only the reason
         * still see why the task ended.
         */
        fun timeout(): AbilityTaskResult = AbilityTaskResult(Status.TIMEOUT, reason = "timeout")
    }
}
