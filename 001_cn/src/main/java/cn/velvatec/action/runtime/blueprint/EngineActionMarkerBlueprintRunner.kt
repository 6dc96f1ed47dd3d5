/*
 * Runs a marker graph through BlueprintEngine for one marker frame and reports whether it ran. A
 * null entity, or an entity whose level is not a ServerLevel, returns false without calling the
 * engine. The node context sets the entity as the trigger and adds the action, marker and frame
 * data as named properties; marker parameters are passed as a Gson deep copy.
 */
package cn.velvatec.action.runtime.blueprint

import cn.velvatec.blueprint.mgmc.state_tree.runtime.BlueprintEntityStateTreeVariableScope
import cn.velvatec.notification.authoring.NotificationGraphEntrySchema
import ltd.opens.mg.mc.core.blueprint.engine.BlueprintEngine
import ltd.opens.mg.mc.core.blueprint.engine.NodeContext
import net.minecraft.server.level.ServerLevel

/**
 * 通过官方 BlueprintEngine 执行 MarkerGraph。
 *
 * 入口类型来自 NotificationGraphEntrySchema；NodeContext 只补充 Minecraft 执行环境和普通属性。
 */
internal object EngineActionMarkerBlueprintRunner : ActionMarkerBlueprintRunner {
    override fun execute(request: ActionMarkerBlueprintRequest): Boolean {
        val entity = request.entity ?: return false
        val level = entity.level() as? ServerLevel ?: return false
        val frame = request.frame
        // Only a null return from executeWithReturn counts as failure; a non-null context is not
        // kept, and only success is reported.
        BlueprintEngine.executeWithReturn(
            level,
            request.graph,
            NotificationGraphEntrySchema.markerEntryType,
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
                .addProperty("action_marker_graph_ref", request.graphRef)
                .addProperty("action_marker_id", frame.marker.id.toString())
                .addProperty("action_marker_execution_id", frame.markerExecutionId.toString())
                .addProperty("action_marker_type", frame.marker.typeId)
                .addProperty("action_marker_parameters", frame.marker.parameters.deepCopy())
                .addProperty("action_marker_animation_time", frame.animationTime)
                .addProperty("action_marker_cycle", frame.cycle)
        ) ?: return false
        return true
    }
}
