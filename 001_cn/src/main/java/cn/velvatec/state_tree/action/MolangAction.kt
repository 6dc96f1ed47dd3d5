/*
 * SCXML custom action that resolves an entity from the execution context and logs the expression
 * with that entity's UUID at debug level.
 */
package cn.velvatec.state_tree.action

import cn.velvatec.npc.DbeNpc
import org.apache.commons.scxml2.ActionExecutionContext
import org.apache.commons.scxml2.model.Action

/**
 * Molang 表达式执行 Action 占位实现。
 *
 * 当前仅记录表达式与实体的占位日志，不执行表达式。
 */
class MolangAction : Action() {

    @get:JvmName("getExpression")
    @set:JvmName("setExpression")
    var expression: String = ""

    override fun execute(exctx: ActionExecutionContext) {
        // If no entity comes back, execution stops here and nothing is logged.
        val entity = ActionErrorHandler.validateEntityFromContext(exctx, "MolangAction") ?: return
        DbeNpc.LOGGER.debug("MolangAction placeholder executed: {} on {}", expression, entity.uuid)
    }
}
