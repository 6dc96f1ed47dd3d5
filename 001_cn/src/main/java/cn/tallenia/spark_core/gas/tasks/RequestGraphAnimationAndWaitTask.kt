/*
 * Asks the owner's animation graph to run a named request by writing request parameters, then
 * waits for a completion or cancellation gameplay event, or for a tick timeout. activate writes
 * the parameters and registers one listener per distinct tag path, tick counts the timeout down,
 * and onDestroy unregisters the same listeners. Event, timeout and immediate outcomes all pass
 * through finish, which reports at most once and then ends the task.
 */
package cn.tallenia.spark_core.gas.tasks

import cn.tallenia.spark_core.animation.IEntityAnimatable
import cn.tallenia.spark_core.gas.AbilityEvent
import cn.tallenia.spark_core.gas.AbilitySpec
import cn.tallenia.spark_core.gas.AbilityTask
import cn.tallenia.spark_core.gas.GameplayTag

open class RequestGraphAnimationAndWaitTask(
    spec: AbilitySpec<*>,
    private val requestName: String,
    private val payload: Any?,
    private val completedTag: GameplayTag?,
    private val cancelledTag: GameplayTag?,
    timeoutTicks: Int,
    private val onFinished: (AbilityTaskResult) -> Unit
) : AbilityTask(spec) {

    /**
     * Written to the graph as the request id and echoed in the payload when the task completes
     * without waiting.
     */
    private val requestId = System.nanoTime().toString()
    /**
     * A negative value means no timeout: tick returns early, so only events can end the task.
     */
    private var remainingTicks = timeoutTicks
    private var signalled = false
    /**
     * The completed tag is checked first, so an event whose tag matches both tags completes rather
     * than cancels.
     */
    private val listener: (AbilityEvent) -> Unit = { event ->
        val previous = event.tag
        val tagToCheck = previous
        val activeCompleted = completedTag
        when {
            activeCompleted != null && tagToCheck.matches(activeCompleted) -> finish(AbilityTaskResult.completed(event))
            cancelledTag != null && tagToCheck.matches(cancelledTag) -> finish(AbilityTaskResult.cancelled("cancel_event", event.payload).copy(event = event))
        }
    }

    override fun activate() {
        val animatable = spec.asc.owner.let { it as? IEntityAnimatable<*> }
        val graphController = animatable?.animController?.graphAnimController
        // A blank request name also ends here, with the same cancel reason as a missing
        // controller.
        if (graphController == null || requestName.isBlank()) {
            finish(AbilityTaskResult.cancelled("missing_graph_controller"))
            return
        }
        graphController.setGraphParameter("spark.ability.animation.request_id", requestId)
        graphController.setGraphParameter("spark.ability.animation.request_name", requestName)
        // A fresh nanoTime value per activation, so repeating the same request name still changes
        // a parameter.
        graphController.setGraphParameter("spark.ability.animation.request_nonce", System.nanoTime())
        payload?.let { graphController.setGraphParameter("spark.ability.animation.payload", it) }
        listOfNotNull(completedTag, cancelledTag).distinctBy { it.path }.forEach { spec.asc.registerListener(it, spec, listener) }
        // With nothing to wait for and no timeout, the request counts as done at once; a zero
        // timeout times out before any tick.
        if (completedTag == null && cancelledTag == null && remainingTicks < 0) {
            finish(AbilityTaskResult.completed(payload = mapOf("request_id" to requestId)))
        } else if (remainingTicks == 0) {
            finish(AbilityTaskResult.timeout())
        }
    }

    override fun tick() {
        if (isFinished() || remainingTicks < 0) return
        // Timeout 3 reaches 0 on the third tick, which reports timeout.
        remainingTicks--
        if (remainingTicks <= 0) finish(AbilityTaskResult.timeout())
    }

    override fun onDestroy(ownerFinished: Boolean) {
        // Must mirror the registration set in activate so the same listener is removed from each
        // path.
        listOfNotNull(completedTag, cancelledTag).distinctBy { it.path }.forEach { spec.asc.unregisterListener(it, spec, listener) }
    }

    private fun finish(result: AbilityTaskResult) {
        // Guards against a second report when an event and the timeout arrive in the same tick, or
        // an event arrives after ending.
        if (signalled) return
        signalled = true
        onFinished(result)
        end(ownerFinished = false)
    }
}
