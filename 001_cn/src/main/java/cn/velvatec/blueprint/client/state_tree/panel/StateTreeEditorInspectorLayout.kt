/*
 * Holds precomputed Y coordinates for inspector fields, built as one snapshot by
 * StateTreeEditorInspectorPositioner.inspectorLayout.
 */
package cn.velvatec.blueprint.client.state_tree.panel

internal data class StateTreeEditorInspectorLayout(
    val treeNameY: Int,
    val treeIdY: Int,
    val nodeIdY: Int,
    val nodeTitleY: Int,
    val nodeTypeY: Int,
    val nodeBlueprintY: Int,
    val transitionKindY: Int,
    val transitionEventFieldY: Int,
    val transitionPriorityFieldY: Int
)
