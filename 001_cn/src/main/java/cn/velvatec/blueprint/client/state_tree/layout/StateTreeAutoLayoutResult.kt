/*
 * Maps node ids to laid-out positions; a lookup of an unknown id returns null.
 */
package cn.velvatec.blueprint.client.state_tree.layout

public data class StateTreeAutoLayoutResult(
    val positions: Map<String, StateTreeAutoLayoutPosition>
) {
    public fun positionOf(id: String): StateTreeAutoLayoutPosition? = positions[id]
}
