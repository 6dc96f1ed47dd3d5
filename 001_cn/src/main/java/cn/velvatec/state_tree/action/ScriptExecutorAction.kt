/*
 * Executes a spark:script element when the SCXML engine runs the action. It takes the entity from
 * the action context and the tree id from the global context, and stops quietly if either is
 * missing or the ref is blank. It then resolves the phase and passes a script ref, with the id of
 * the enclosing state, to StateTreeScriptDispatch.
 */
package cn.velvatec.state_tree.action

import cn.velvatec.state_tree.evaluator.StateTreeScriptDispatch
import cn.velvatec.state_tree.evaluator.adapter.StateTreeScriptPhase
import cn.velvatec.state_tree.evaluator.adapter.StateTreeScriptRef
import net.minecraft.resources.ResourceLocation
import org.apache.commons.scxml2.ActionExecutionContext
import org.apache.commons.scxml2.model.Action

/**
 * `<spark:script engine="mgmc_blueprint" ref="..." event="..." inherit="state_tree" phase="ON_ENTRY"/>`: runs the
 * referenced script through the registered script executors for the state that holds it.
 */
class ScriptExecutorAction : Action() {
    /**
     * The explicit JvmName accessors give each attribute bean-style getters and setters; title is
     * stored but execute never reads it.
     */
    @get:JvmName("getEngine") @set:JvmName("setEngine") var engine: String = "mgmc_blueprint"
    @get:JvmName("getRef") @set:JvmName("setRef") var ref: String = ""
    @get:JvmName("getEvent") @set:JvmName("setEvent") var event: String = ""
    @get:JvmName("getInherit") @set:JvmName("setInherit") var inherit: String = ""
    @get:JvmName("getPhase") @set:JvmName("setPhase") var phase: String = ""
    @get:JvmName("getTitle") @set:JvmName("setTitle") var title: String = ""

    override fun execute(exctx: ActionExecutionContext) {
        val entity = ActionErrorHandler.validateEntityFromContext(exctx, "ScriptExecutorAction") ?: return
        // With no ref there is no script to find, so the action does nothing.
        if (ref.isBlank()) return
        val ctx = exctx.globalContext
        // The tree id is read as text from the executor's global context; a missing or unparsable
        // id skips the script without logging.
        val stateTreeId = ctx.get("stateTreeId")?.toString()?.let(ResourceLocation::tryParse) ?: return
        // Without a phase attribute, an action in a state's onentry counts as ON_ENTRY.
        val scriptPhase = StateTreeScriptPhase.entries.firstOrNull { it.name.equals(phase.trim(), true) }
            ?: StateTreeScriptPhase.ON_ENTRY
        // Phase matching trims and ignores case, so " on_exit " gives ON_EXIT, while an unknown
        // name gives ON_ENTRY. A blank engine becomes mgmc_blueprint, and the state id is null
        // when the action has no enclosing enterable state.
        StateTreeScriptDispatch.executeRef(
            entity,
            stateTreeId,
            ctx,
            scriptPhase,
            StateTreeScriptRef(engine.ifBlank { "mgmc_blueprint" }, ref, event, inherit),
            parentEnterableState?.id,
        )
    }
}
