/*
 * Distinguishes a node's input port from its output port.
 */
package cn.velvatec.blueprint.client.state_tree.model

public enum class StateTreeNodePortKind {
    INPUT,
    OUTPUT
}
