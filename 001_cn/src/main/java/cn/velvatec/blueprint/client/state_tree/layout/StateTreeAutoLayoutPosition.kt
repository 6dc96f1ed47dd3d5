/*
 * Holds one x, y coordinate pair produced by auto-layout.
 */
package cn.velvatec.blueprint.client.state_tree.layout

public data class StateTreeAutoLayoutPosition(
    val x: Double,
    val y: Double
)
