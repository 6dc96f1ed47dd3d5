/*
 * SCXML custom action that looks up an entity from the execution context and, when one is found,
 * writes a debug log line.
 */
package cn.velvatec.state_tree.action

import cn.velvatec.npc.DbeNpc
import org.apache.commons.scxml2.ActionExecutionContext
import org.apache.commons.scxml2.model.Action

/**
 * JavaScript 脚本执行 Action 占位实现。
 *
 * 当前仅记录占位日志，不承担任何实际执行逻辑。
 */
class JavaScriptAction : Action() {

    @get:JvmName("getScript")
    @set:JvmName("setScript")
    var script: String = ""

    override fun execute(exctx: ActionExecutionContext) {
        // If no entity comes back, the method returns early and nothing is logged.
        val entity = ActionErrorHandler.validateEntityFromContext(exctx, "JavaScriptAction") ?: return
        DbeNpc.LOGGER.debug("JavaScriptAction placeholder executed on {}", entity.uuid)
    }
}
