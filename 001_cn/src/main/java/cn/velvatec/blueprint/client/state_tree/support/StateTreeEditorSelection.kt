/*
 * Resolves the editor's current selection, held as a kind plus an id, into the matching node or
 * transition of the document.
 */
package cn.velvatec.blueprint.client.state_tree.support

import cn.velvatec.state_tree.authoring.StateTreeAuthoringDocument
import cn.velvatec.state_tree.authoring.StateTreeEditorElementKind
import cn.velvatec.state_tree.authoring.StateTreeEditorNode
import cn.velvatec.state_tree.authoring.StateTreeEditorTransition

object StateTreeEditorSelection {
    fun selectedNode(
        document: StateTreeAuthoringDocument,
        selectedKind: StateTreeEditorElementKind?,
        selectedId: String?,
    ): StateTreeEditorNode? =
        if (selectedKind == StateTreeEditorElementKind.STATE && selectedId != null) {
            document.node(selectedId)
        } else {
            null
        }

    fun selectedTransition(
        document: StateTreeAuthoringDocument,
        selectedKind: StateTreeEditorElementKind?,
        selectedId: String?,
    ): StateTreeEditorTransition? =
        if (selectedKind == StateTreeEditorElementKind.TRANSITION && selectedId != null) {
            document.transition(selectedId)
        } else {
            null
        }
}
