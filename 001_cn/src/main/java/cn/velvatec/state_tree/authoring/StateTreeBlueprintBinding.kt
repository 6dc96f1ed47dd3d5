/*
 * Serializable blueprint binding in which ref is the only field without a default, so decoded
 * input must include it.
 */
package cn.velvatec.state_tree.authoring

import kotlinx.serialization.Serializable

/**
 * Each instance builds its own phases list, starting with ON_ENTRY.
 */
@Serializable
data class StateTreeBlueprintBinding(
    var engine: String = "mgmc_blueprint",
    var ref: String,
    var event: String = "dbe_npc:on_state_tree_script",
    var phases: MutableList<StateTreeBlueprintPhase> = mutableListOf(StateTreeBlueprintPhase.ON_ENTRY),
    var blueprintName: String = "",
    var displayName: String = "蓝图",
    var actionRef: String = "",
)
