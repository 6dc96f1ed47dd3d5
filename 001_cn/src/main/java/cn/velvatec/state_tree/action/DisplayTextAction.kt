package cn.velvatec.state_tree.action

import net.minecraft.network.chat.Component
import org.apache.commons.scxml2.ActionExecutionContext
import org.apache.commons.scxml2.model.Action

/** `<spark:displayText text="..."/>`: shows the text to the entity as a system message. */
class DisplayTextAction : Action() {
    @get:JvmName("getText")
    @set:JvmName("setText")
    var text: String = ""

    override fun execute(exctx: ActionExecutionContext) {
        val entity = ActionErrorHandler.validateEntityFromContext(exctx, "DisplayTextAction") ?: return
        // Blank text sends nothing, so an empty attribute gives no empty chat line.
        if (text.isNotBlank()) entity.sendSystemMessage(Component.literal(text))
    }
}
