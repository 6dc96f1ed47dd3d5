/*
 * A serializable phase list; the template factory gives CONDITION a separate event node.
 */
package cn.velvatec.state_tree.authoring

import kotlinx.serialization.Serializable

/** 蓝图绑定在状态树中运行的阶段。 */
@Serializable
enum class StateTreeBlueprintPhase {
    ON_ENTRY,
    ON_EXIT,
    CONDITION,
    TRANSITION_ACTION,
    INTERNAL_EVENT_ACTION
}
