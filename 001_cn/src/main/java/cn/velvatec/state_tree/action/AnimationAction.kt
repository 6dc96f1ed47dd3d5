package cn.velvatec.state_tree.action

import cn.velvatec.npc.DbeNpc
import org.apache.commons.scxml2.ActionExecutionContext
import org.apache.commons.scxml2.model.Action

/**
 * Animation action placeholder, like the JavaScript and Molang actions beside it: it records the animation
 * asked for (root context "animation") and logs it; animations themselves are driven by blueprint nodes.
 */
class AnimationAction : Action() {
    @get:JvmName("getName")
    @set:JvmName("setName")
    var name: String = ""

    override fun execute(exctx: ActionExecutionContext) {
        val entity = ActionErrorHandler.validateEntityFromContext(exctx, "AnimationAction") ?: return
        // Written to the root context before logging; each later animation action replaces the
        // value.
        exctx.globalContext.set("animation", name)
        DbeNpc.LOGGER.debug("AnimationAction placeholder executed: {} on {}", name, entity.uuid)
    }
}
