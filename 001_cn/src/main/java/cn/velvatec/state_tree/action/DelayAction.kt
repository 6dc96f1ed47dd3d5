package cn.velvatec.state_tree.action

import cn.velvatec.state_tree.runtime.StateTreeInstance
import org.apache.commons.scxml2.ActionExecutionContext
import org.apache.commons.scxml2.model.Action

/**
 * `<spark:delay duration="500" blocking="true" id="..."/>`: starts a delay (ms) on the running state tree; a
 * blocking delay holds the tree's progress until it ends, an id makes it a named delay.
 */
class DelayAction : Action() {
    @get:JvmName("getDuration")
    @set:JvmName("setDuration")
    var duration: String = "0"

    @get:JvmName("getBlocking")
    @set:JvmName("setBlocking")
    var blocking: String = "false"

    @get:JvmName("getId")
    @set:JvmName("setId")
    var id: String = ""

    override fun execute(exctx: ActionExecutionContext) {
        ActionErrorHandler.validateEntityFromContext(exctx, "DelayAction") ?: return
        // With no state tree instance in the context, nothing is started and nothing is logged.
        val instance = exctx.globalContext.get("stateTreeInstance") as? StateTreeInstance ?: return
        // A blank or non-numeric duration becomes 0 ms. Negative numbers pass through unchanged.
        val durationMs = duration.trim().toLongOrNull() ?: 0L
        // An id wins over blocking, so a named delay ignores that attribute. Blocking is on only
        // for "true" in any case.
        when {
            id.isNotBlank() -> instance.startNamedDelay(id, durationMs)
            blocking.toBoolean() -> instance.startBlockingDelay(durationMs)
            else -> instance.startDelay(durationMs)
        }
    }
}
