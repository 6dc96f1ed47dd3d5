/*
 * Serializable, mutable edge from a source state id to a target id, carrying a trigger, a priority
 * and an optional blueprint binding.
 */
package cn.velvatec.state_tree.authoring

import kotlinx.serialization.Serializable

@Serializable
data class StateTreeEditorTransition(
    var id: String,
    var sourceId: String,
    var targetId: String,
    var trigger: StateTreeTransitionTrigger = StateTreeTransitionTrigger(),
    var priority: Int = 0,
    var blueprint: StateTreeBlueprintBinding? = null,
)
