/*
 * Works out which node ids move together when a drag starts on the canvas. Any node that counts as
 * a parent frame expands into its own id plus the ids that StateTreeParentStateRules.descendantIds
 * reports for it.
 */
package cn.velvatec.blueprint.client.state_tree.parent

import cn.velvatec.state_tree.authoring.StateTreeAuthoringDocument
import cn.velvatec.state_tree.authoring.StateTreeEditorNode
import cn.velvatec.state_tree.authoring.parent.StateTreeParentStateRules

/**
 * Dragging a Parent State frame moves the whole subtree. Selected Parent States also bring their
 * descendants along; other selected nodes move on their own.
 */
internal object StateTreeParentDragPolicy {
    fun dragNodeIds(
        document: StateTreeAuthoringDocument,
        clickedNode: StateTreeEditorNode,
        selectedNodeIds: Set<String>
    ): Set<String> {
        if (StateTreeParentFrameGeometry.isParentFrame(clickedNode)) {
            return parentWithDescendants(document, clickedNode.id)
        }
        // An empty selection falls back to the clicked node alone. Otherwise the selection is used
        // as is, and the clicked node is not added unless it is already selected.
        val base = if (selectedNodeIds.isEmpty()) setOf(clickedNode.id) else selectedNodeIds
        return buildSet {
            // Ids the document cannot resolve are skipped. Because the result is a set, subtrees
            // that overlap across several selected parents give each id only once.
            base.forEach { id ->
                val node = document.node(id) ?: return@forEach
                if (StateTreeParentFrameGeometry.isParentFrame(node)) {
                    addAll(parentWithDescendants(document, id))
                } else {
                    add(id)
                }
            }
        }
    }

    /**
     * The parent id is always included, even when it has no descendants.
     */
    private fun parentWithDescendants(document: StateTreeAuthoringDocument, parentId: String): Set<String> =
        buildSet {
            add(parentId)
            addAll(StateTreeParentStateRules.descendantIds(document, parentId))
        }
}
