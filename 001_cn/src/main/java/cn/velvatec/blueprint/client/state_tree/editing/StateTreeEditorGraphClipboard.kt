/*
 * Bundles a list of editor nodes with a list of editor transitions as one value that is compared
 * by content.
 */
package cn.velvatec.blueprint.client.state_tree.editing

import cn.velvatec.state_tree.authoring.StateTreeEditorNode
import cn.velvatec.state_tree.authoring.StateTreeEditorTransition

internal data class StateTreeEditorGraphClipboard(
    val nodes: List<StateTreeEditorNode>,
    val transitions: List<StateTreeEditorTransition>,
)
