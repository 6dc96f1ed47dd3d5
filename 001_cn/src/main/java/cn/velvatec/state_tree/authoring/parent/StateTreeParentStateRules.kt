package cn.velvatec.state_tree.authoring.parent

import cn.velvatec.state_tree.authoring.StateTreeAuthoringDocument
import cn.velvatec.state_tree.authoring.StateTreeEditorNode
import cn.velvatec.state_tree.authoring.StateTreeNodeKind
import net.minecraft.network.chat.Component

/**
 * Parent (composite) states in the editor document: membership through parentId, the entry of the tree
 * (initialStateId, among top-level states) and the entry of each parent (initialChildId, among its children).
 */
object StateTreeParentStateRules {
    private const val I18N = "screen.dbe_npc.state_tree_editor."

    data class EntryResult(val ok: Boolean, val changed: Boolean, val message: String)

    fun isParentState(node: StateTreeEditorNode): Boolean =
        node.kind == StateTreeNodeKind.COMPOSITE || node.kind == StateTreeNodeKind.PARALLEL

    fun childStates(document: StateTreeAuthoringDocument, parentId: String): List<StateTreeEditorNode> =
        document.nodes.filter { it.parentId == parentId }

    /** Every state below the given one, nearest first; a parent cycle ends the walk. */
    fun descendantIds(document: StateTreeAuthoringDocument, nodeId: String): Set<String> {
        // Breadth-first, and the insertion-ordered set keeps nearer states ahead of deeper ones.
        val result = linkedSetOf<String>()
        val queue = ArrayDeque(listOf(nodeId))
        while (queue.isNotEmpty()) {
            // The start id is never added, and a state already seen is not queued again, so a
            // parentId cycle cannot loop forever.
            childStates(document, queue.removeFirst()).forEach { child ->
                if (child.id != nodeId && result.add(child.id)) queue += child.id
            }
        }
        return result
    }

    /** Selecting a state selects it with everything inside it. */
    fun selectionIds(document: StateTreeAuthoringDocument, node: StateTreeEditorNode): Set<String> =
        linkedSetOf(node.id) + descendantIds(document, node.id)

    /** The selected states that can go into a new parent: those not inside another selected state, sharing one parent. */
    fun creatableChildrenFromSelection(document: StateTreeAuthoringDocument, selectedIds: Collection<String>): List<StateTreeEditorNode> {
        val selected = selectedIds.mapNotNull(document::node)
        // A state is dropped when another selected state holds it. Ids with no node were already
        // left out.
        val outermost = selected.filter { node -> selected.none { other -> other.id != node.id && node.id in descendantIds(document, other.id) } }
        val parentId = outermost.firstOrNull()?.parentId
        // Only outermost states under the same parent as the first one stay, in selection order.
        return outermost.filter { it.parentId == parentId }
    }

    /**
     * Puts the given states (at least two, sharing one parent) into a new composite state in their old place; the
     * new parent takes over the entry role when one of them was the entry.
     */
    fun createParentState(
        document: StateTreeAuthoringDocument,
        childIds: List<String>,
        x: Double,
        y: Double,
        width: Double,
        height: Double,
    ): StateTreeEditorNode? {
        val children = creatableChildrenFromSelection(document, childIds)
        // With fewer than two usable children the document is left unchanged and null is returned.
        if (children.size < 2) return null
        val oldParent = children.first().parentId?.let(document::node)
        val parent = StateTreeEditorNode(
            id = document.nextStateId("parent"),
            title = "",
            kind = StateTreeNodeKind.COMPOSITE,
            parentId = oldParent?.id,
            x = x,
            y = y,
            width = width,
            height = height,
        )
        val childIdSet = children.map { it.id }.toSet()
        // The new parent's entry prefers the tree entry, then the old parent's entry, then the
        // first child.
        parent.initialChildId = when {
            document.initialStateId in childIdSet -> document.initialStateId
            oldParent?.initialChildId in childIdSet -> oldParent?.initialChildId
            else -> children.first().id
        }
        // The new parent takes over the entry role its child had, so the entry still points at a
        // top-level state, or at a child of the old parent.
        if (oldParent == null && document.initialStateId in childIdSet) document.initialStateId = parent.id
        if (oldParent != null && oldParent.initialChildId in childIdSet) oldParent.initialChildId = parent.id
        children.forEach { it.parentId = parent.id }
        document.nodes += parent
        return parent
    }

    fun isStateTreeEntry(document: StateTreeAuthoringDocument, node: StateTreeEditorNode): Boolean =
        node.parentId == null && document.initialStateId == node.id

    fun isParentEntry(document: StateTreeAuthoringDocument, node: StateTreeEditorNode): Boolean =
        node.parentId?.let(document::node)?.initialChildId == node.id

    fun isAnyEntry(document: StateTreeAuthoringDocument, node: StateTreeEditorNode): Boolean =
        isStateTreeEntry(document, node) || isParentEntry(document, node)

    fun entryButtonLabel(document: StateTreeAuthoringDocument, node: StateTreeEditorNode): String =
        Component.translatable(I18N + if (isAnyEntry(document, node)) "inspector.clear_entry" else "inspector.set_entry").string

    /** Makes the state the entry of its parent (or of the tree), or clears that when it already is; final states can't be. */
    fun setEntry(document: StateTreeAuthoringDocument, node: StateTreeEditorNode): EntryResult {
        if (node.kind == StateTreeNodeKind.FINAL) {
            return EntryResult(false, false, Component.translatable(I18N + "status.final_not_entry").string)
        }
        val parent = node.parentId?.let(document::node)
        val clear = isAnyEntry(document, node)
        // An entry state is toggled off. A parent's entry becomes null, while the tree's entry
        // becomes an empty string.
        if (parent != null) parent.initialChildId = if (clear) null else node.id
        else document.initialStateId = if (clear) "" else node.id
        val key = if (clear) "status.entry_cleared" else "status.entry_set"
        return EntryResult(true, true, Component.translatable(I18N + key, node.id).string)
    }

    /** Removes the states with everything inside them and every transition touching them, then repairs entries. */
    fun removeNodes(document: StateTreeAuthoringDocument, nodeIds: Collection<String>) {
        // Descendants go too, so no state is left pointing at a removed parent.
        val removed = nodeIds.flatMap { setOf(it) + descendantIds(document, it) }.toSet()
        document.nodes.removeIf { it.id in removed }
        document.transitions.removeIf { it.sourceId in removed || it.targetId in removed }
        // The repair picks new entries wherever a removed state was one.
        repairDocument(document)
    }

    /**
     * After a drag, each moved state belongs to the innermost parent frame holding its centre (none: top level);
     * a state never goes into itself or its own descendants.
     */
    fun repairMovedStateMembership(document: StateTreeAuthoringDocument, movedNodeIds: Collection<String>) {
        // The centre decides membership. A state at x 100 with width 40 is tested at x 120.
        movedNodeIds.mapNotNull(document::node).forEach { node ->
            val cx = node.x + node.width / 2.0
            val cy = node.y + node.height / 2.0
            // Leaving out the state and its descendants keeps a drag from creating a parent cycle.
            val excluded = descendantIds(document, node.id) + node.id
            // Frame edges count as inside. Of several frames holding the centre, the smallest by
            // area is taken as the innermost.
            node.parentId = document.nodes
                .filter { isParentState(it) && it.id !in excluded }
                .filter { cx >= it.x && cx <= it.x + it.width && cy >= it.y && cy <= it.y + it.height }
                .minByOrNull { it.width * it.height }
                ?.id
        }
        repairDocument(document)
    }

    /**
     * Drops parent links to missing states and links that form a cycle, keeps each parent's entry
     * among its children (else its first child), and the tree entry among the top-level states.
     */
    fun repairDocument(document: StateTreeAuthoringDocument) {
        // Parent links are fixed first, so the child lists read below reflect the final
        // membership.
        document.nodes.forEach { node ->
            val parent = node.parentId?.let(document::node)
            // A link to itself or into its own ancestry is dropped. In a longer cycle the first
            // state visited loses its link, which breaks the loop.
            if (parent == null || node.id in selfAndAncestors(document, parent.id)) node.parentId = null
        }
        document.nodes.forEach { parent ->
            val children = childStates(document, parent.id)
            // Plain states without children are left alone. A parent state with no children ends
            // with a null entry.
            if (children.isEmpty() && !isParentState(parent)) return@forEach
            if (children.none { it.id == parent.initialChildId }) parent.initialChildId = children.firstOrNull()?.id
        }
        val topLevel = document.nodes.filter { it.parentId == null }
        if (topLevel.none { it.id == document.initialStateId }) {
            // Final states are passed over when choosing a new tree entry. With no other top-level
            // state, the entry becomes empty.
            document.initialStateId = topLevel.firstOrNull { it.kind != StateTreeNodeKind.FINAL }?.id.orEmpty()
        }
    }

    private fun selfAndAncestors(document: StateTreeAuthoringDocument, nodeId: String): Set<String> {
        val result = linkedSetOf<String>()
        var current = document.node(nodeId)
        // The walk stops at a missing parent or on revisiting a state, so a cycle ends it.
        while (current != null && result.add(current.id)) current = current.parentId?.let(document::node)
        return result
    }
}
