/*
 * These are the spacing settings for the layout: column step, vertical gap and snap grid.
 */
package cn.velvatec.blueprint.client.state_tree.layout

data class StateTreeAutoLayoutConfig(
    val rankSeparation: Double = 250.0,
    val nodeSeparation: Double = 100.0,
    val snapGrid: Double = 8.0,
)
