/*
 * Bundles the entity, graph copy, identifiers and marker frame that the blueprint runner receives
 * for one marker execution.
 */
package cn.velvatec.action.runtime.blueprint

import cn.velvatec.action.runtime.ActionMarkerGraphFrame
import com.google.gson.JsonObject
import net.minecraft.world.entity.Entity

data class ActionMarkerBlueprintRequest(
    val entity: Entity?,
    /** Per-execution copy of the parsed marker graph. */
    val graph: JsonObject,
    val actionId: String,
    val graphRef: String,
    val frame: ActionMarkerGraphFrame,
)
