/*
 * Serializable transition trigger pairing a kind with an event name, empty by default.
 */
package cn.velvatec.state_tree.authoring

import kotlinx.serialization.Serializable

@Serializable
data class StateTreeTransitionTrigger(
    var kind: StateTreeTransitionTriggerKind = StateTreeTransitionTriggerKind.EVENT,
    var event: String = ""
)
