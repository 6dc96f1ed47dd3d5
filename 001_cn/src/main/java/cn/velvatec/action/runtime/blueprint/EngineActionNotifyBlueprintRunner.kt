/*
 * Runs one notify-graph frame through BlueprintEngine and wraps the resulting node context as the
 * state for the next frame. It returns null, which the executor treats as failure, when the
 * request has no entity, the entity's level is not a ServerLevel, or the engine returns no
 * context. Each run builds a new context holding the trigger entity, the window and frame data,
 * the runtime-state map and the hitbox scope controller, plus the collision event fields on
 * collision runs.
 */
package cn.velvatec.action.runtime.blueprint

import cn.velvatec.blueprint.mgmc.state_tree.runtime.BlueprintEntityStateTreeVariableScope
import ltd.opens.mg.mc.core.blueprint.engine.BlueprintEngine
import ltd.opens.mg.mc.core.blueprint.engine.NodeContext
import net.minecraft.server.level.ServerLevel

/**
 * 通过官方 BlueprintEngine 执行 NotifyGraph frame。
 *
 * 上一帧的 NodeContext 作为 parentContext 传入，window_start_tick 沿用上一帧的值，
 * 首帧则取当前 game time。
 */
internal object EngineActionNotifyBlueprintRunner : ActionNotifyBlueprintRunner {
    override fun execute(request: ActionNotifyBlueprintRequest): ActionNotifyBlueprintState? {
        val entity = request.entity ?: return null
        val level = entity.level() as? ServerLevel ?: return null
        val frame = request.frame
        // A previous state from any other runner implementation counts as none: the start tick
        // falls back to the current game time and no parent context is set.
        val previous = request.previousState as? EngineActionNotifyBlueprintState
        // Example: a first frame at game time 1200 stores 1200; later frames read 1200 back from
        // the previous context, however far game time has moved. A missing or non-numeric value
        // falls back to the current game time.
        val previousWindowStartTick = previous?.context?.properties?.get("window_start_tick")
            ?.let { it as? Number }
            ?.toLong()
            ?: level.gameTime
        val context = BlueprintEngine.executeWithReturn(
            level,
            request.graph,
            request.eventType,
            NodeContext.Builder(level)
                .blueprintName(request.graphRef)
                .triggerUuid(entity.stringUUID)
                .triggerName(entity.name.string)
                .triggerEntity(entity)
                .triggerX(entity.x)
                .triggerY(entity.y)
                .triggerZ(entity.z)
                .addProperty("spark.state_tree.variable_scope", BlueprintEntityStateTreeVariableScope(entity))
                .addProperty("action_id", request.actionId)
                .addProperty("spark.action.slot.request_id", request.requestId)
                .addProperty("notify_graph_ref", request.graphRef)
                .addProperty("window_id", frame.window.id.toString())
                .addProperty("window_execution_id", frame.windowExecutionId.toString())
                .addProperty("window_start_tick", previousWindowStartTick)
                .addProperty("window_type", frame.window.typeId)
                .addProperty("window_parameters", frame.window.parameters.deepCopy())
                .addProperty("window_runtime_state", request.windowRuntimeState)
                .addProperty("action_hitbox_scope", request.hitboxScopeController)
                .addProperty("window_control", frame.control)
                .addProperty("phase", frame.phase.name.lowercase())
                .addProperty("animation_time", frame.animationTime)
                .addProperty("animation_delta", frame.animationDelta)
                .addProperty("window_elapsed", frame.windowElapsed)
                .addProperty("window_progress", frame.windowProgress)
                .addProperty("cycle", frame.cycle)
                .addProperty("exit_reason", frame.exitReason?.name?.lowercase().orEmpty())
                .addProperty("collision_entry_available", request.collisionEntryAvailable)
                .apply {
                    // Collision properties are added only for collision-entry runs; notify runs
                    // leave them unset.
                    request.collisionEvent?.let { event ->
                        addProperty("collision_current_window", event.currentWindow)
                        addProperty("collision_type", event.objectType.payloadName)
                        addProperty("collision_other_entity_id", event.otherEntityId)
                        addProperty("collision_other_window", event.otherWindow)
                        addProperty("collision_position", event.position)
                        addProperty("collision_current_fields", event.currentFields)
                        addProperty("collision_other_fields", event.otherFields)
                        addProperty("collision_payload", event.payload)
                    }
                }
                .also { nodeContext ->
                    previous?.context?.let(nodeContext::parentContext)
                }
        ) ?: return null
        return EngineActionNotifyBlueprintState(context)
    }
}
