/*
 * Pairs a button's action id with its display label.
 */
package cn.velvatec.blueprint.client.state_tree.model

public data class StateTreeEditorButtonSpec(
    val id: String,
    val label: String
)
