package cn.velvatec.state_tree.evaluator

import cn.velvatec.npc.DbeNpc
import cn.velvatec.state_tree.authoring.StateTreeEditorElementKind
import cn.velvatec.state_tree.evaluator.adapter.StateTreeScriptExecutorRegistry
import cn.velvatec.state_tree.evaluator.adapter.StateTreeScriptPhase
import cn.velvatec.state_tree.evaluator.adapter.StateTreeScriptRef
import cn.velvatec.state_tree.evaluator.adapter.StateTreeScriptRequest
import cn.velvatec.state_tree.evaluator.adapter.StateTreeScriptResult
import cn.velvatec.state_tree.event.StateTreeEventAliases
import cn.velvatec.state_tree.runtime.StateTreeInstance
import cn.velvatec.storage.state_tree.StateTreeStorageService
import net.minecraft.resources.ResourceLocation
import net.minecraft.world.entity.Entity
import org.apache.commons.scxml2.Context
import org.apache.commons.scxml2.SCXMLExecutor
import org.apache.commons.scxml2.TriggerEvent

/** Hands state tree scripts (inline refs and spark:script actions) to the registered script executors. */
object StateTreeScriptDispatch {
    /** Sent when an on-entry script reports that its state's work is done. */
    const val STATE_COMPLETED_EVENT = "OnStateCompleted"

    /**
     * Group 2 is the ref up to the first whitespace. Group 3 is the rest, scanned for attributes.
     */
    private val INLINE = Regex("^(mgmc_blueprint|blueprint):(\\S+)(.*)$", RegexOption.IGNORE_CASE)
    private val ATTRIBUTE = Regex("(\\w+)\\s*=\\s*\"([^\"]*)\"")

    /** Parses `engine:ref event="..." inherit="..."`; null when the text is no inline script reference. */
    fun parseInline(expression: String?): StateTreeScriptRef? {
        val match = INLINE.matchEntire(expression?.trim() ?: return null) ?: return null
        // If an attribute repeats, its last value wins.
        val attributes = ATTRIBUTE.findAll(match.groupValues[3]).associate { it.groupValues[1] to it.groupValues[2] }
        // "blueprint:" is the short form of the stored MGMC blueprint engine.
        return StateTreeScriptRef(
            engine = "mgmc_blueprint",
            ref = match.groupValues[2],
            event = attributes["event"].orEmpty(),
            inherit = attributes["inherit"].orEmpty(),
        )
    }

    /**
     * Entity, executor, instance and the current event are read from the root, whatever state's
     * context is passed.
     */
    fun rootContext(ctx: Context): Context {
        var current = ctx
        while (current.parent != null) current = current.parent
        return current
    }

    fun executeRef(
        entity: Entity,
        stateTreeId: ResourceLocation,
        ctx: Context,
        phase: StateTreeScriptPhase,
        scriptRef: StateTreeScriptRef,
        stateId: String? = null,
    ): StateTreeScriptResult {
        val root = rootContext(ctx)
        // Empty when no event is being handled.
        val eventName = root.get(StateTreeInstance.CURRENT_EVENT_CONTEXT_KEY)?.toString().orEmpty()
        val request = StateTreeScriptRequest(
            entity = entity,
            stateTreeId = stateTreeId,
            scxmlContext = ctx,
            phase = phase,
            scriptRef = scriptRef,
            stateId = stateId,
            transitionId = transitionId(stateTreeId, phase, scriptRef),
            eventName = eventName,
            eventData = eventData(root, eventName),
            instance = root.get("stateTreeInstance") as? StateTreeInstance,
        )
        // The first registered executor whose canExecute accepts the request runs it.
        val executor = StateTreeScriptExecutorRegistry.find(request)
        if (executor == null) {
            DbeNpc.LOGGER.warn("State tree script engine '{}' is not registered ({})", scriptRef.engine, scriptRef.ref)
            // A missing engine is no exception. Its null value reads as false in
            // toConditionBoolean.
            return StateTreeScriptResult(null, emptyMap(), mapOf("blocked_reason" to "no_executor"))
        }
        // Script exceptions are caught so the state tree step goes on; the message goes into
        // diagnostics.
        val result = try {
            executor.execute(request)
        } catch (e: Exception) {
            DbeNpc.LOGGER.error("State tree script {} failed", scriptRef.ref, e)
            StateTreeScriptResult(null, emptyMap(), mapOf("blocked_reason" to (e.message ?: e.javaClass.simpleName)))
        }
        // Queued events go first, then the completion event, so OnStateCompleted follows what the
        // script sent.
        deliverQueuedEvents(request, result)
        completeResult(request, result, false)
        return result
    }

    /** The events a script queued while it ran (send event, goto) are queued on the running executor, in order. */
    private fun deliverQueuedEvents(request: StateTreeScriptRequest, result: StateTreeScriptResult) {
        // Without an executor in the context, queued events are dropped.
        val executor = rootContext(request.scxmlContext).get("executor") as? SCXMLExecutor ?: return
        (result.diagnostics["queued_events"] as? List<*>).orEmpty().filterIsInstance<Map<*, *>>().forEach { event ->
            val name = StateTreeEventAliases.canonicalName(event["name"]?.toString().orEmpty())
            if (name.isNotBlank()) executor.addEvent(TriggerEvent(name, TriggerEvent.SIGNAL_EVENT, event["payload"]))
        }
    }

    /** A condition or transition action runs for the transition whose generated blueprint its ref names. */
    private fun transitionId(stateTreeId: ResourceLocation, phase: StateTreeScriptPhase, scriptRef: StateTreeScriptRef): String? {
        // Other phases never carry a transition id.
        if (phase != StateTreeScriptPhase.CONDITION && phase != StateTreeScriptPhase.TRANSITION_ACTION) return null
        // The ref must parse as a ResourceLocation, or there is no transition id.
        val ref = ResourceLocation.tryParse(scriptRef.ref) ?: return null
        return StateTreeStorageService.generatedElementIdFromRef(ref, stateTreeId, StateTreeEditorElementKind.TRANSITION)
    }

    /** The envelope of the event being handled: its name and the data it was sent with (the executor's `_event`). */
    private fun eventData(root: Context, eventName: String): Map<String, Any?> {
        if (eventName.isBlank()) return emptyMap()
        // The _event payload is used only when _event has this event's name. Otherwise the
        // envelope holds just the name.
        val data = (root.get("_event") as? TriggerEvent)?.takeIf { it.name == eventName }?.payload
            ?: return mapOf("name" to eventName)
        return mapOf("name" to eventName, "data" to data)
    }

    /**
     * A string counts only when it reads "true" in any case. Null and other types are false, so a
     * failed or missing script blocks the guard.
     */
    fun toConditionBoolean(result: StateTreeScriptResult): Boolean = when (val value = result.value) {
        is Boolean -> value
        is Number -> value.toDouble() != 0.0
        is String -> value.toBoolean()
        else -> false
    }

    /**
     * An on-entry script that exited its state completes that state: [STATE_COMPLETED_EVENT] is queued on the
     * running executor (synchronous run) or sent to the instance (a run that finished later).
     */
    @JvmStatic
    fun completeResult(request: StateTreeScriptRequest, result: StateTreeScriptResult, async: Boolean) {
        // Only on-entry scripts that exited complete a state.
        if (request.phase != StateTreeScriptPhase.ON_ENTRY || !result.exited) return
        if (async) {
            // With no instance on the request, the event is dropped.
            request.instance?.enqueueScriptEvent(STATE_COMPLETED_EVENT)
        } else {
            (rootContext(request.scxmlContext).get("executor") as? SCXMLExecutor)
                ?.addEvent(TriggerEvent(STATE_COMPLETED_EVENT, TriggerEvent.SIGNAL_EVENT))
        }
    }
}
