package cn.velvatec.state_tree.action

import cn.velvatec.npc.DbeNpc
import net.minecraft.world.entity.Entity
import org.apache.commons.scxml2.ActionExecutionContext

/** Shared checks of the state tree actions. */
object ActionErrorHandler {
    /** The entity the tree runs on (root context "entity"), or null with a warning naming the action. */
    fun validateEntityFromContext(exctx: ActionExecutionContext, actionName: String): Entity? {
        // A missing value and a value of another type both count as no entity.
        val entity = exctx.globalContext.get("entity") as? Entity
        if (entity == null) DbeNpc.LOGGER.warn("{}: no entity in the state tree context, action skipped", actionName)
        return entity
    }
}
