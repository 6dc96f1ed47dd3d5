/*
 * Edits the state-tree authoring document in response to canvas commands: adding, connecting,
 * grouping, deleting, renaming, copying and pasting states, plus fitting the view and running auto
 * layout. Every document, screen size and selection value is read through the injected lambdas at
 * call time, so each action sees the current editor state. Changes are reported back through the
 * selection callbacks, the dirty markers and the status line. Deletions first pass the blueprint
 * refs of every affected node and transition to the delete queue, then remove the elements. Copy
 * and paste share a clipboard held by this class.
 */
package cn.velvatec.blueprint.client.state_tree.editing

import cn.velvatec.blueprint.client.state_tree.canvas.StateTreeCanvasGeometry
import cn.velvatec.blueprint.client.state_tree.layout.StateTreeAutoLayout
import cn.velvatec.blueprint.client.state_tree.layout.StateTreeAutoLayoutConfig
import cn.velvatec.blueprint.client.state_tree.layout.StateTreeAutoLayoutEdge
import cn.velvatec.blueprint.client.state_tree.layout.StateTreeAutoLayoutNode
import cn.velvatec.blueprint.client.state_tree.support.StateTreeEditorLabels
import cn.velvatec.state_tree.authoring.StateTreeAuthoringDocument
import cn.velvatec.state_tree.authoring.StateTreeEditorElementKind
import cn.velvatec.state_tree.authoring.StateTreeEditorNode
import cn.velvatec.state_tree.authoring.StateTreeEditorTransition
import cn.velvatec.state_tree.authoring.StateTreeNodeKind
import cn.velvatec.state_tree.authoring.parent.StateTreeParentStateRules
import kotlin.math.max
import kotlin.math.min

/**
 * Holds no document or selection state of its own; the only field it keeps between calls is the
 * clipboard, and everything else comes from the constructor lambdas and values.
 */
class StateTreeEditorGraphActions(
    private val document: () -> StateTreeAuthoringDocument,
    private val geometry: StateTreeCanvasGeometry,
    private val screenWidth: () -> Int,
    private val screenHeight: () -> Int,
    private val canvasLeft: () -> Int,
    private val canvasRightInset: () -> Int,
    private val topBarHeight: Int,
    private val statusBarHeight: Int,
    private val stateNodeWidth: Double,
    private val stateNodeHeight: Double,
    private val conduitNodeSize: Double,
    private val zoomMin: Double,
    private val zoomMax: Double,
    private val rankSeparation: Double,
    private val nodeSeparation: Double,
    private val selectedKind: () -> StateTreeEditorElementKind?,
    private val selectedId: () -> String?,
    private val selectedNodeIds: () -> Set<String>,
    private val selectedNode: () -> StateTreeEditorNode?,
    private val select: (StateTreeEditorElementKind, String) -> Unit,
    private val selectNodes: (Set<String>, String?) -> Unit,
    private val clearSelection: () -> Unit,
    private val markDirtyImmediate: () -> Unit,
    private val markDirtyDelayed: () -> Unit,
    private val setStatus: (String, Boolean) -> Unit,
    private val remapNodeId: (String, String) -> Unit,
    private val remapNodeSelectionKey: (String) -> Unit,
    private val queueBlueprintDelete: (String) -> Unit
) {
    /**
     * Stays null until the first successful copy, then holds detached node and transition copies
     * that can be pasted any number of times until the next copy replaces them.
     */
    private var clipboard: StateTreeEditorGraphClipboard? = null

    fun addState(kind: StateTreeNodeKind) {
        // The horizontal midpoint lies between the canvas's left edge and the screen's right edge,
        // so the side panel is left out. For example, canvasLeft 200 and width 1000 give screen x
        // 600, which is then converted to world coordinates.
        val center = geometry.screenToWorld((canvasLeft() + screenWidth()) / 2.0, screenHeight() / 2.0)
        addStateAt(kind, center.first, center.second)
    }

    fun addStateAt(kind: StateTreeNodeKind, centerX: Double, centerY: Double): StateTreeEditorNode {
        val doc = document()
        // The id prefix depends on the kind: final, conduit, or state for every other kind.
        val id = doc.nextStateId(
            when (kind) {
                StateTreeNodeKind.FINAL -> "final"
                StateTreeNodeKind.CONDUIT -> "conduit"
                else -> "state"
            }
        )
        // Conduits use a square of conduitNodeSize; every other kind uses the state width and
        // height.
        val visualWidth = if (kind == StateTreeNodeKind.CONDUIT) conduitNodeSize else stateNodeWidth
        val visualHeight = if (kind == StateTreeNodeKind.CONDUIT) conduitNodeSize else stateNodeHeight
        // Node x and y are the top-left corner, so half the size is subtracted to centre the node
        // on the given point. For example, centre 500 with width 160 gives x 420.
        doc.nodes += StateTreeEditorNode(
            id = id,
            title = "默认",
            kind = kind,
            x = centerX - visualWidth / 2.0,
            y = centerY - visualHeight / 2.0,
            width = visualWidth,
            height = visualHeight
        )
        // The node just appended is the last element, so it is returned as the instance now stored
        // in the document.
        val node = doc.nodes.last()
        // The first non-final state added to a document with no entry becomes the initial state;
        // final states are never chosen here.
        if (doc.initialStateId.isBlank() && kind != StateTreeNodeKind.FINAL) {
            doc.initialStateId = id
        }
        select(StateTreeEditorElementKind.STATE, id)
        markDirtyImmediate()
        return node
    }

    fun focusNode(node: StateTreeEditorNode) {
        val doc = document()
        // The visible width has a floor of 120, so a very narrow window still yields a positive
        // centring target.
        val visibleCanvasWidth = (screenWidth() - canvasLeft() - canvasRightInset()).coerceAtLeast(120)
        // Screen position equals offset plus world coordinate times zoom. Solving for the offset
        // puts the node's scaled centre at the middle of the visible canvas.
        val targetX = visibleCanvasWidth / 2.0 - geometry.visualNodeWidth(node) * doc.editor.zoom / 2.0
        val targetY = (screenHeight() - topBarHeight - statusBarHeight) / 2.0 - geometry.visualNodeHeight(node) * doc.editor.zoom / 2.0
        doc.editor.offsetX = targetX - node.x * doc.editor.zoom
        doc.editor.offsetY = targetY - node.y * doc.editor.zoom
        select(StateTreeEditorElementKind.STATE, node.id)
    }

    fun resetView() {
        // Returns without touching zoom or offsets when geometry reports no graph bounds.
        val bounds = geometry.graphBounds() ?: return
        val doc = document()
        // The margins (32 horizontal, 48 vertical) keep the fitted graph off the edges, and the
        // floors of 120 and 90 keep the divisors positive.
        val canvasW = (screenWidth() - canvasLeft() - canvasRightInset() - 32).coerceAtLeast(120).toDouble()
        val canvasH = (screenHeight() - topBarHeight - statusBarHeight - 48).coerceAtLeast(90).toDouble()
        // Picks the tighter of the two axis fits, capped at 1.2 so small graphs are not blown up,
        // then clamps to the zoom range. For example, canvas 800x400 and bounds 400x400 give
        // min(2.0, 1.0, 1.2) = 1.0.
        val zoom = min(canvasW / bounds.w, min(canvasH / bounds.h, 1.2)).coerceIn(zoomMin, zoomMax)
        doc.editor.zoom = zoom
        // The canvasLeft terms cancel, so the offset is 16 plus half the leftover width minus the
        // scaled bounds origin.
        doc.editor.offsetX = canvasLeft() + 16.0 - canvasLeft() - bounds.x * zoom + (canvasW - bounds.w * zoom) / 2.0
        doc.editor.offsetY = 24.0 - bounds.y * zoom + (canvasH - bounds.h * zoom) / 2.0
        setStatus(StateTreeEditorLabels.text("status.view_reset"), true)
    }

    fun autoLayout() {
        val doc = document()
        if (doc.nodes.isEmpty()) return
        val layoutNodes = doc.nodes.map { node ->
            StateTreeAutoLayoutNode(
                id = node.id,
                width = geometry.visualNodeWidth(node),
                height = geometry.visualNodeHeight(node),
                isConduit = node.kind == StateTreeNodeKind.CONDUIT
            )
        }
        // Each transition becomes one directed layout edge, source to target.
        val layoutEdges = doc.transitions.map { StateTreeAutoLayoutEdge(it.sourceId, it.targetId) }
        val layout = StateTreeAutoLayout.layout(
            nodes = layoutNodes,
            edges = layoutEdges,
            config = StateTreeAutoLayoutConfig(
                rankSeparation = rankSeparation,
                nodeSeparation = nodeSeparation
            )
        )
        // Only nodes the layout returned a position for are moved; the rest keep their
        // coordinates.
        doc.nodes.forEach { node ->
            layout.positionOf(node.id)?.let { position ->
                node.x = position.x
                node.y = position.y
            }
        }
        markDirtyImmediate()
        setStatus(StateTreeEditorLabels.text("status.layout_complete"), true)
    }

    /**
     * Leaves the document untouched and only shows the select-for-parent status text as a
     * non-success message.
     */
    fun makeComposite(node: StateTreeEditorNode) {
        setStatus(StateTreeEditorLabels.text("status.select_for_parent"), false)
    }

    fun createParentStateFromSelection(): Boolean {
        val doc = document()
        val children = StateTreeParentStateRules.creatableChildrenFromSelection(doc, selectedNodeIds())
        // A parent is only created when at least two selected nodes qualify as its children.
        if (children.size < 2) {
            setStatus(StateTreeEditorLabels.text("status.select_two_for_parent"), false)
            return false
        }
        // The padding above the children is larger than the padding at the sides and bottom.
        val padX = 36.0
        val padTop = 44.0
        val padBottom = 28.0
        val minX = children.minOf { it.x }
        val minY = children.minOf { it.y }
        // The children's bounding box uses each node's visual size. For example, children at x 0
        // and x 300 with width 160 give a span of 460, so the parent is 532 wide with the 36
        // padding on each side.
        val maxX = children.maxOf { it.x + geometry.visualNodeWidth(it) }
        val maxY = children.maxOf { it.y + geometry.visualNodeHeight(it) }
        val node = StateTreeParentStateRules.createParentState(
            document = doc,
            childIds = children.map { it.id },
            x = minX - padX,
            y = minY - padTop,
            width = max(stateNodeWidth, maxX - minX + padX * 2.0),
            height = max(stateNodeHeight, maxY - minY + padTop + padBottom)
        )
        // A null result from the parent rules means nothing was created, so selection and dirty
        // state are left unchanged.
        if (node == null) {
            setStatus(StateTreeEditorLabels.text("status.parent_create_failed"), false)
            return false
        }
        select(StateTreeEditorElementKind.STATE, node.id)
        markDirtyImmediate()
        setStatus(StateTreeEditorLabels.text("status.parent_created", node.id), true)
        return true
    }

    fun toggleConduit(node: StateTreeEditorNode) {
        // Only STATE and CONDUIT swap; any other kind returns early without marking the document
        // dirty. Width and height are not changed here.
        node.kind = when (node.kind) {
            StateTreeNodeKind.CONDUIT -> StateTreeNodeKind.STATE
            StateTreeNodeKind.STATE -> StateTreeNodeKind.CONDUIT
            else -> return
        }
        markDirtyImmediate()
    }

    fun connectStates(sourceId: String, targetId: String): Boolean {
        // Self-links are rejected before either endpoint is looked up.
        if (sourceId == targetId) {
            setStatus(StateTreeEditorLabels.text("status.self_link"), false)
            return false
        }
        val doc = document()
        val source = doc.node(sourceId)
        val target = doc.node(targetId)
        if (source == null || target == null) {
            setStatus(StateTreeEditorLabels.text("status.endpoint_missing"), false)
            return false
        }
        // An existing transition with the same source and target counts as success and is selected
        // instead of adding a duplicate; the reverse direction is a separate pair.
        val existing = doc.transitions.firstOrNull { it.sourceId == sourceId && it.targetId == targetId }
        if (existing != null) {
            select(StateTreeEditorElementKind.TRANSITION, existing.id)
            setStatus(StateTreeEditorLabels.text("status.existing_transition_selected", existing.id), true)
            return true
        }
        val id = doc.nextTransitionId(sourceId, targetId)
        doc.transitions += StateTreeEditorTransition(id = id, sourceId = sourceId, targetId = targetId)
        select(StateTreeEditorElementKind.TRANSITION, id)
        markDirtyImmediate()
        setStatus(StateTreeEditorLabels.text("status.connected", sourceId, targetId), true)
        return true
    }

    fun setSelectedAsInitial() {
        val node = selectedNode() ?: return
        // The parent rules decide whether the node may become the entry; the document is only
        // marked dirty when they report a change.
        val result = StateTreeParentStateRules.setEntry(document(), node)
        if (!result.ok) {
            setStatus(result.message, false)
            return
        }
        if (result.changed) markDirtyImmediate()
        setStatus(result.message, true)
    }

    fun deleteSelected() {
        val doc = document()
        val multiNodeIds = selectedNodeIds()
        // A multi-selection takes precedence over the single selected element.
        if (multiNodeIds.isNotEmpty()) {
            val removedIds = nodeIdsWithDescendants(doc, multiNodeIds)
            // Blueprint refs are gathered before removal, because after it the removed nodes and
            // their transitions can no longer be found in the document.
            queueBlueprintDeletes(doc, removedIds, emptySet())
            StateTreeParentStateRules.removeNodes(doc, multiNodeIds)
            clearSelection()
            markDirtyImmediate()
            return
        }
        when (selectedKind() ?: return) {
            StateTreeEditorElementKind.STATE -> {
                val id = selectedId() ?: return
                val removedIds = nodeIdsWithDescendants(doc, setOf(id))
                queueBlueprintDeletes(doc, removedIds, emptySet())
                StateTreeParentStateRules.removeNodes(doc, setOf(id))
            }
            StateTreeEditorElementKind.TRANSITION -> {
                val id = selectedId() ?: return
                queueBlueprintDeletes(doc, emptySet(), setOf(id))
                doc.transitions.removeIf { it.id == id }
            }
        }
        clearSelection()
        markDirtyImmediate()
    }

    /**
     * Expands each id to itself plus its descendants; the linked set removes overlaps between
     * nested selections and keeps the selection order.
     */
    private fun nodeIdsWithDescendants(doc: StateTreeAuthoringDocument, nodeIds: Collection<String>): Set<String> {
        return nodeIds
            .flatMap { setOf(it) + StateTreeParentStateRules.descendantIds(doc, it) }
            .toCollection(linkedSetOf())
    }

    private fun queueBlueprintDeletes(
        doc: StateTreeAuthoringDocument,
        removedNodeIds: Set<String>,
        removedTransitionIds: Set<String>
    ) {
        // The linked set queues a ref shared by several removed elements only once.
        val refs = linkedSetOf<String>()
        doc.nodes.filter { it.id in removedNodeIds }.forEach { node ->
            node.blueprint?.ref?.let { refs += it }
        }
        // Besides explicitly removed transitions, any transition with an endpoint among the
        // removed nodes contributes its ref too.
        doc.transitions.filter { it.id in removedTransitionIds || it.sourceId in removedNodeIds || it.targetId in removedNodeIds }.forEach { transition ->
            transition.blueprint?.ref?.let { refs += it }
        }
        refs.forEach(queueBlueprintDelete)
    }

    fun renameSelectedNode(node: StateTreeEditorNode, value: String): String {
        val previousId = node.id
        // The document may return an id different from the requested value. Both remap callbacks
        // run even when the id is unchanged.
        val nextId = document().renameNodeId(previousId, value)
        remapNodeId(previousId, nextId)
        remapNodeSelectionKey(nextId)
        if (nextId != previousId) {
            // Parent and child links are repaired, and the delayed dirty marker is used, only when
            // the id actually changed.
            StateTreeParentStateRules.repairDocument(document())
            markDirtyDelayed()
        }
        return nextId
    }

    fun bringNodeToFront(node: StateTreeEditorNode) {
        val doc = document()
        val index = doc.nodes.indexOfFirst { it.id == node.id }
        // Moves the node to the end of the list. Nothing happens if the node is absent or already
        // last.
        if (index < 0 || index == doc.nodes.lastIndex) return
        doc.nodes.removeAt(index)
        doc.nodes += node
    }

    fun selectAllNodes() {
        // The linked set keeps document order, so the first node in the document becomes the
        // primary selection.
        val ids = document().nodes.mapTo(linkedSetOf()) { it.id }
        if (ids.isEmpty()) return
        selectNodes(ids, ids.first())
        setStatus(StateTreeEditorLabels.text("status.states_selected", ids.size), true)
    }

    fun copySelectedNodes() {
        val doc = document()
        // Falls back to the single selected node when there is no multi-selection.
        val ids = selectedNodeIds().ifEmpty { selectedNode()?.let { setOf(it.id) } ?: emptySet() }
        if (ids.isEmpty()) {
            setStatus(StateTreeEditorLabels.text("status.nothing_to_copy"), false)
            return
        }
        val nodes = doc.nodes.filter { it.id in ids }.map { copyNode(it) }
        // Only transitions with both endpoints inside the copied set are kept.
        val transitions = doc.transitions
            .filter { it.sourceId in ids && it.targetId in ids }
            .map { copyTransition(it) }
        clipboard = StateTreeEditorGraphClipboard(nodes, transitions)
        setStatus(StateTreeEditorLabels.text("status.states_copied", nodes.size), true)
    }

    fun pasteNodes() {
        val clip = clipboard ?: run {
            setStatus(StateTreeEditorLabels.text("status.nothing_to_paste"), false)
            return
        }
        if (clip.nodes.isEmpty()) {
            setStatus(StateTreeEditorLabels.text("status.nothing_to_paste"), false)
            return
        }
        val doc = document()
        val idMap = linkedMapOf<String, String>()
        // The top-left corner of the copied group is the anchor that gets moved to the paste
        // point.
        val minX = clip.nodes.minOf { it.x }
        val minY = clip.nodes.minOf { it.y }
        val pasteOrigin = geometry.screenToWorld((canvasLeft() + screenWidth()) / 2.0, screenHeight() / 2.0)
        // This shift places the group's top-left corner at the canvas centre. For example, minX
        // 100 with a centre at world x 500 moves every node by 400.
        val offsetX = pasteOrigin.first - minX
        val offsetY = pasteOrigin.second - minY

        // All new ids are allocated before any node is added, so parent and initial-child
        // references can be remapped whatever order the nodes are in.
        clip.nodes.forEach { source ->
            idMap[source.id] = doc.nextStateId(source.id)
        }
        clip.nodes.forEach { source ->
            val nextId = idMap[source.id] ?: return@forEach
            doc.nodes += copyNode(source).apply {
                id = nextId
                x = source.x + offsetX
                y = source.y + offsetY
                // A parent or initial child that was not copied maps to null, so that pasted node
                // loses that link.
                parentId = source.parentId?.let(idMap::get)
                initialChildId = source.initialChildId?.let(idMap::get)
            }
        }
        clip.transitions.forEach { source ->
            val sourceId = idMap[source.sourceId] ?: return@forEach
            val targetId = idMap[source.targetId] ?: return@forEach
            doc.transitions += copyTransition(source).apply {
                this.sourceId = sourceId
                this.targetId = targetId
                // The id is derived from the remapped endpoints after they have been assigned.
                id = doc.nextTransitionId(sourceId, targetId)
            }
        }
        val pastedIds = idMap.values.toCollection(linkedSetOf())
        // The structure is repaired after all nodes and transitions are added, so it sees the
        // whole pasted group.
        StateTreeParentStateRules.repairDocument(doc)
        selectNodes(pastedIds, pastedIds.firstOrNull())
        markDirtyImmediate()
        setStatus(StateTreeEditorLabels.text("status.states_pasted", pastedIds.size), true)
    }

    /**
     * Clears the blueprint on the copy so the copy does not point at the original's blueprint ref.
     */
    private fun copyNode(node: StateTreeEditorNode): StateTreeEditorNode =
        node.copy(blueprint = null)

    /**
     * The trigger gets its own copy so the new transition does not share the original's trigger
     * object; the blueprint is cleared as it is for nodes.
     */
    private fun copyTransition(transition: StateTreeEditorTransition): StateTreeEditorTransition =
        transition.copy(
            trigger = transition.trigger.copy(),
            blueprint = null
        )
}
