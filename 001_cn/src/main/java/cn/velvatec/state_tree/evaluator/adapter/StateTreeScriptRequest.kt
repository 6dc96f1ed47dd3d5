package cn.velvatec.state_tree.evaluator.adapter

import cn.velvatec.state_tree.runtime.StateTreeInstance
import net.minecraft.resources.ResourceLocation
import net.minecraft.world.entity.Entity
import org.apache.commons.scxml2.Context

/** One script run asked of a [StateTreeScriptExecutor]. */
data class StateTreeScriptRequest(
    val entity: Entity,
    val stateTreeId: ResourceLocation,
    val scxmlContext: Context,
    val phase: StateTreeScriptPhase,
    val scriptRef: StateTreeScriptRef,
    val stateId: String? = null,
    val transitionId: String? = null,
    val eventName: String = "",
    val eventData: Map<String, Any?> = emptyMap(),
    val instance: StateTreeInstance? = null,
)
