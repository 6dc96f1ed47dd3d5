/*
 * Records the node id and port kind involved in a transition drag.
 */
package cn.velvatec.blueprint.client.state_tree.model

public data class StateTreeTransitionDrag(
    val nodeId: String,
    val port: StateTreeNodePortKind
)
