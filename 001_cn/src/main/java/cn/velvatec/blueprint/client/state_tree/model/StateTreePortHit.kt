/*
 * Records a port hit as a node id plus which port.
 */
package cn.velvatec.blueprint.client.state_tree.model

public data class StateTreePortHit(
    val nodeId: String,
    val port: StateTreeNodePortKind
)
