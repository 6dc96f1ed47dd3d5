/*
 * Holds a node's id, size, and entry or conduit flags for auto-layout.
 */
package cn.velvatec.blueprint.client.state_tree.layout

public data class StateTreeAutoLayoutNode(
    val id: String,
    val width: Double,
    val height: Double,
    val isEntry: Boolean = false,
    val isConduit: Boolean = false
)
