/*
 * Holds one vertical Int position per inspector entry, for tree, node and transition entries, and
 * compares and copies by value as a data class.
 */
package cn.velvatec.blueprint.client.state_tree.panel

/**
 * Values are stored as given, with no range or order check.
 */
internal data class StateTreeEditorInspectorFieldLayout(
    val treeNameY: Int,
    val treeIdY: Int,
    val treeDescriptionY: Int,
    val treeVersionY: Int,
    val treeEventsY: Int,
    val treeVariablesY: Int,
    val nodeIdY: Int,
    val nodeTitleY: Int,
    val transitionEventY: Int,
    val transitionPriorityY: Int,
    val transitionEventFieldY: Int,
    val transitionPriorityFieldY: Int
)
