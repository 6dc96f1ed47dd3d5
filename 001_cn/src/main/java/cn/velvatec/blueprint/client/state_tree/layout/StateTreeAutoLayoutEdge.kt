/*
 * This is a directed link between two node ids that is passed to the layout.
 */
package cn.velvatec.blueprint.client.state_tree.layout

data class StateTreeAutoLayoutEdge(val sourceId: String, val targetId: String)
