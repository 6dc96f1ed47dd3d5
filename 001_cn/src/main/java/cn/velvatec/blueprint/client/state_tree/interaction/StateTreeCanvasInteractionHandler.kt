/*
 * Turns pointer input on the state tree canvas into edits: node drags that snap to a grid,
 * connection drags from ports, rubber-band selection, panning, and zoom centred on the cursor.
 * Gesture state lives in private fields. mouseClicked sets it on press, mouseDragged updates it,
 * and mouseReleased consumes and clears it, so each gesture needs those calls in that order. Node
 * and connection drags open a history batch on press that is closed on release, so a whole gesture
 * becomes one step. The document is read through its supplier on every use, and callers poll
 * transitionDrag() and selectionBox() to draw the gesture in progress.
 */
package cn.velvatec.blueprint.client.state_tree.interaction

import cn.velvatec.blueprint.client.state_tree.canvas.StateTreeCanvasGeometry
import cn.velvatec.blueprint.client.state_tree.model.StateTreeNodePortKind
import cn.velvatec.blueprint.client.state_tree.model.StateTreePortHit
import cn.velvatec.blueprint.client.state_tree.model.StateTreeSelectionBox
import cn.velvatec.blueprint.client.state_tree.model.StateTreeTransitionDrag
import cn.velvatec.blueprint.client.state_tree.parent.StateTreeParentDragPolicy
import cn.velvatec.blueprint.client.state_tree.support.StateTreeEditorLabels
import cn.velvatec.state_tree.authoring.StateTreeAuthoringDocument
import cn.velvatec.state_tree.authoring.StateTreeEditorElementKind
import cn.velvatec.state_tree.authoring.StateTreeEditorNode
import cn.velvatec.state_tree.authoring.StateTreeEditorTransition
import cn.velvatec.state_tree.authoring.StateTreeNodeKind
import cn.velvatec.state_tree.authoring.parent.StateTreeParentStateRules
import kotlin.math.floor

/**
 * StateTree 画布交互工具。
 *
 * 该类型负责把画布输入事件转换为状态节点拖动、端口连接、框选和视口变换等操作。
 */
class StateTreeCanvasInteractionHandler(
    private val document: () -> StateTreeAuthoringDocument,
    private val geometry: StateTreeCanvasGeometry,
    private val zoomStep: Double,
    private val zoomMin: Double,
    private val zoomMax: Double,
    private val beginHistoryBatch: () -> Unit,
    private val endHistoryBatch: () -> Unit,
    private val markDirtyDuringDrag: () -> Unit,
    private val saveAfterDrag: () -> Unit,
    private val clearFieldFocus: () -> Unit,
    private val clearSelection: () -> Unit,
    private val selectedNodeIds: () -> Set<String>,
    private val select: (StateTreeEditorElementKind, String?) -> Unit,
    private val selectNodes: (Set<String>, String?) -> Unit,
    private val bringNodeToFront: (StateTreeEditorNode) -> Unit,
    private val isDoubleClick: (String) -> Boolean,
    private val hasAltDown: () -> Boolean,
    private val hasControlDown: () -> Boolean,
    private val hasShiftDown: () -> Boolean,
    private val makeComposite: (StateTreeEditorNode) -> Unit,
    private val requestBlueprint: (StateTreeEditorElementKind, String) -> Unit,
    private val focusTransitionEventField: (StateTreeEditorTransition) -> Unit,
    private val addStateAt: (StateTreeNodeKind, Double, Double) -> StateTreeEditorNode,
    private val connectStates: (String, String) -> Boolean,
    private val setStatus: (String, Boolean) -> Unit,
) {
    /**
     * Non-null while a connection drag is in progress; it takes priority over node dragging in
     * mouseDragged and over everything else in mouseReleased.
     */
    private var transitionDrag: StateTreeTransitionDrag? = null
    /**
     * Ids moved together in the current node drag; a non-empty set is what marks a node drag as
     * active.
     */
    private var draggingNodeIds: Set<String> = emptySet()
    /**
     * Becomes true once the snapped offset is non-zero, so a press and release without movement
     * does not repair parent membership or save.
     */
    private var nodeDragMoved: Boolean = false
    /**
     * The clicked node. Its snapped start position sets the offset shared by the whole dragged
     * group.
     */
    private var dragSnapAnchorId: String? = null
    /**
     * Pointer position in world coordinates at press. Offsets are measured from here rather than
     * summed from per-event deltas.
     */
    private var dragStartWorld: Pair<Double, Double> = 0.0 to 0.0
    /**
     * Node positions at press. Each move sets a node to its start position plus the current
     * offset.
     */
    private var dragStartPositions: Map<String, Pair<Double, Double>> = emptyMap()
    /**
     * Rubber-band rectangle in screen coordinates, non-null between a press on empty canvas and
     * release.
     */
    private var selectionBox: StateTreeSelectionBox? = null
    private var panning: Boolean = false

    fun transitionDrag(): StateTreeTransitionDrag? = transitionDrag

    fun selectionBox(): StateTreeSelectionBox? = selectionBox

    /**
     * Drops all gesture state but does not close a history batch. dragStartWorld is left as it is,
     * because startNodeDrag overwrites it before it is read again.
     */
    fun resetTransientState() {
        transitionDrag = null
        draggingNodeIds = emptySet()
        nodeDragMoved = false
        dragSnapAnchorId = null
        dragStartPositions = emptyMap()
        selectionBox = null
        panning = false
    }

    /**
     * Rewrites every gesture reference to a renamed node, so a drag in progress keeps tracking it.
     * The drag set stays ordered because it is rebuilt into a linked set.
     */
    fun remapNodeId(previousId: String, nextId: String) {
        draggingNodeIds = draggingNodeIds.mapTo(linkedSetOf()) { nodeId ->
            if (nodeId == previousId) nextId else nodeId
        }
        if (dragSnapAnchorId == previousId) dragSnapAnchorId = nextId
        dragStartPositions = dragStartPositions.mapKeys { (nodeId, _) ->
            if (nodeId == previousId) nextId else nodeId
        }
        transitionDrag = transitionDrag?.let { drag ->
            if (drag.nodeId == previousId) drag.copy(nodeId = nextId) else drag
        }
    }

    /**
     * Press handler in which branch order decides the gesture. Any press inside the canvas returns
     * true; a press outside returns false and changes nothing.
     */
    fun mouseClicked(mouseX: Double, mouseY: Double, button: Int): Boolean {
        if (!geometry.insideCanvas(mouseX, mouseY)) {
            return false
        }

        clearFieldFocus()
        val hitNode = geometry.nodeAtScreen(mouseX, mouseY)
        val port = geometry.portAtScreen(mouseX, mouseY)
        when {
            // Panning is tested before ports, so button 2 pans even over a port. Button 1 pans
            // only over empty canvas.
            button == 2 || (button == 1 && hitNode == null) -> {
                panning = true
                return true
            }
            (button == 0 || button == 1) && port != null -> {
                startTransitionDrag(port)
                return true
            }
            // Button 1 on a node body starts an output connection. On a FINAL node the press is
            // still consumed but starts nothing.
            button == 1 && hitNode != null -> {
                if (hitNode.kind != StateTreeNodeKind.FINAL) {
                    startTransitionDrag(StateTreePortHit(hitNode.id, StateTreeNodePortKind.OUTPUT))
                }
                return true
            }
            hitNode != null -> {
                if (button == 0 && (hasControlDown() || hasShiftDown())) {
                    toggleNodeSelection(hitNode.id)
                    return true
                }
                bringNodeToFront(hitNode)
                // Reselects the node with its descendants when it is unselected or selected only
                // through an ancestor. Example: with parent P and child C selected via P, clicking
                // C narrows the selection to C's subtree.
                if (hitNode.id !in selectedNodeIds() || selectedThroughParent(hitNode)) {
                    selectNodeWithDescendants(hitNode)
                }
                // The "state:" prefix keeps state and transition double-click tracking apart even
                // when ids match.
                if (isDoubleClick("state:${hitNode.id}")) {
                    when {
                        hasAltDown() -> makeComposite(hitNode)
                        hitNode.kind == StateTreeNodeKind.CONDUIT -> setStatus(StateTreeEditorLabels.text("status.conduit_hint"), true)
                        else -> requestBlueprint(StateTreeEditorElementKind.STATE, hitNode.id)
                    }
                    return true
                }
                // Only button 0 starts a drag; other buttons still select and handle double
                // clicks.
                if (button == 0) {
                    startNodeDrag(hitNode, mouseX, mouseY)
                }
                return true
            }
            // Button 0 on empty canvas selects a transition under the cursor, or else starts a
            // zero-size selection box.
            button == 0 -> {
                val hitTransition = geometry.transitionAtScreen(mouseX, mouseY)
                if (hitTransition != null) {
                    select(StateTreeEditorElementKind.TRANSITION, hitTransition.id)
                    if (isDoubleClick("transition:${hitTransition.id}")) {
                        requestBlueprint(StateTreeEditorElementKind.TRANSITION, hitTransition.id)
                    } else {
                        focusTransitionEventField(hitTransition)
                    }
                    return true
                }
                selectionBox = StateTreeSelectionBox(mouseX, mouseY, mouseX, mouseY)
                return true
            }
            else -> {
                clearSelection()
                transitionDrag = null
                return true
            }
        }
    }

    /**
     * Priority order: selection box, then connection drag (consumed, since the caller draws from
     * the pointer), then node drag, then panning.
     */
    fun mouseDragged(mouseX: Double, mouseY: Double, button: Int, dragX: Double, dragY: Double): Boolean {
        selectionBox?.let {
            selectionBox = it.copy(endX = mouseX, endY = mouseY)
            return true
        }
        if (transitionDrag != null) {
            return true
        }
        if (draggingNodeIds.isNotEmpty() && button == 0) {
            val world = geometry.screenToWorld(mouseX, mouseY)
            // Example: the anchor starts at (100,100) and the pointer moves raw 13 right. 113
            // snaps to 112, so dx is 12 for every dragged node, which keeps their relative layout
            // while the anchor lands on the grid.
            val snappedOffset = snappedDragOffset(world)
            val dx = snappedOffset.first
            val dy = snappedOffset.second
            if (dx != 0.0 || dy != 0.0) {
                nodeDragMoved = true
            }
            draggingNodeIds.forEach { nodeId ->
                val node = document().node(nodeId) ?: return@forEach
                val start = dragStartPositions[nodeId] ?: return@forEach
                node.x = start.first + dx
                node.y = start.second + dy
            }
            markDirtyDuringDrag()
            return true
        }
        if (panning) {
            // Panning adds the raw screen drag deltas to the view offset.
            document().editor.offsetX += dragX
            document().editor.offsetY += dragY
            return true
        }
        return false
    }

    fun mouseReleased(mouseX: Double, mouseY: Double): Boolean {
        if (transitionDrag != null) {
            return finishTransitionDrag(mouseX, mouseY)
        }
        selectionBox?.let { box ->
            finishSelectionBox(box.copy(endX = mouseX, endY = mouseY))
            selectionBox = null
            return true
        }

        // These are captured before resetTransientState clears them.
        val wasNodeDrag = draggingNodeIds.isNotEmpty()
        val movedNode = wasNodeDrag && nodeDragMoved
        val movedNodeIds = draggingNodeIds
        val wasDrag = wasNodeDrag || panning
        resetTransientState()
        if (wasDrag) {
            endHistoryBatch()
            if (movedNode) {
                // Parent membership is repaired only for nodes that actually moved, before the
                // save.
                StateTreeParentStateRules.repairMovedStateMembership(document(), movedNodeIds)
                saveAfterDrag()
            }
            return true
        }
        // A release that ends no gesture reports handled only inside the canvas.
        return geometry.insideCanvas(mouseX, mouseY)
    }

    /**
     * Zooms around the cursor. Positive scroll multiplies zoom by zoomStep; zero or negative
     * divides by it, and the result is clamped to [zoomMin, zoomMax]. The world point that was
     * under the cursor is projected with the new zoom, and the offset is shifted by the gap so it
     * lands back under the cursor.
     */
    fun mouseScrolled(mouseX: Double, mouseY: Double, scrollY: Double): Boolean {
        if (!geometry.insideCanvas(mouseX, mouseY)) {
            return false
        }

        val before = geometry.screenToWorld(mouseX, mouseY)
        val factor = if (scrollY > 0.0) zoomStep else 1.0 / zoomStep
        val nextZoom = (document().editor.zoom * factor).coerceIn(zoomMin, zoomMax)
        document().editor.zoom = nextZoom
        val afterScreen = geometry.worldToScreen(before.first, before.second)
        document().editor.offsetX += mouseX - afterScreen.first
        document().editor.offsetY += mouseY - afterScreen.second
        return true
    }

    /**
     * Opens the history batch that finishTransitionDrag closes in its finally block.
     */
    private fun startTransitionDrag(hit: StateTreePortHit) {
        beginHistoryBatch()
        transitionDrag = StateTreeTransitionDrag(hit.nodeId, hit.port)
        select(StateTreeEditorElementKind.STATE, hit.nodeId)
        val direction = if (hit.port == StateTreeNodePortKind.OUTPUT) StateTreeEditorLabels.text("status.direction_from") else StateTreeEditorLabels.text("status.direction_to")
        setStatus(StateTreeEditorLabels.text("status.connecting", direction, hit.nodeId), true)
    }

    /**
     * Ids from the drag policy with no node in the document get no start position, so the drag
     * loop skips them.
     */
    private fun startNodeDrag(node: StateTreeEditorNode, mouseX: Double, mouseY: Double) {
        val dragNodeIds = dragNodeIdsFor(node)
        beginHistoryBatch()
        draggingNodeIds = dragNodeIds
        dragSnapAnchorId = node.id
        dragStartWorld = geometry.screenToWorld(mouseX, mouseY)
        dragStartPositions = dragNodeIds.mapNotNull { nodeId ->
            document().node(nodeId)?.let { nodeId to (it.x to it.y) }
        }.toMap()
    }

    private fun dragNodeIdsFor(node: StateTreeEditorNode): Set<String> {
        return StateTreeParentDragPolicy.dragNodeIds(document(), node, selectedNodeIds())
    }

    private fun snappedDragOffset(world: Pair<Double, Double>): Pair<Double, Double> {
        val rawDx = world.first - dragStartWorld.first
        val rawDy = world.second - dragStartWorld.second
        // Without a start position for the anchor, the raw unsnapped offset is used.
        val startAnchor = dragStartPositions[dragSnapAnchorId] ?: return rawDx to rawDy
        val anchorX = snap(startAnchor.first + rawDx)
        val anchorY = snap(startAnchor.second + rawDy)
        return (anchorX - startAnchor.first) to (anchorY - startAnchor.second)
    }

    /**
     * Rounds to the nearest multiple of DRAG_SNAP_GRID, with halves going up: 12 gives 16, 11.9
     * gives 8, -4 gives 0, and -4.1 gives -8.
     */
    private fun snap(value: Double): Double {
        return floor((value / DRAG_SNAP_GRID) + 0.5) * DRAG_SNAP_GRID
    }

    /**
     * add returns false when the id is already present, which turns it into a removal. The primary
     * becomes the last id in the copied set: the newly added one, another remaining id, or null
     * when the set is empty.
     */
    private fun toggleNodeSelection(nodeId: String) {
        val selected = selectedNodeIds().toMutableSet()
        if (!selected.add(nodeId)) {
            selected.remove(nodeId)
        }
        selectNodes(selected, selected.lastOrNull())
    }

    private fun selectNodeWithDescendants(node: StateTreeEditorNode) {
        val selectedIds = StateTreeParentStateRules.selectionIds(document(), node)
        selectNodes(selectedIds, node.id)
    }

    /**
     * True when another selected id has this node among its descendants. Descendants are computed
     * for each selected id.
     */
    private fun selectedThroughParent(node: StateTreeEditorNode): Boolean {
        return selectedNodeIds().any { selectedId ->
            selectedId != node.id && node.id in StateTreeParentStateRules.descendantIds(document(), selectedId)
        }
    }

    private fun finishSelectionBox(box: StateTreeSelectionBox) {
        // A box that did not move enough counts as a click on empty canvas: it clears the
        // selection unless Shift or Control is held.
        if (!box.movedEnough()) {
            if (!hasShiftDown() && !hasControlDown()) {
                clearSelection()
            }
            return
        }

        // The linked set keeps hit order, so the first hit becomes primary. With a modifier held
        // the hits are added to the current selection, whose first existing id stays primary.
        val selectedHits = geometry.nodesIntersectingScreenRect(box.normalized()).map { node -> node.id }.toCollection(linkedSetOf())
        val nextSelection = if (hasShiftDown() || hasControlDown()) {
            selectedNodeIds().toMutableSet().also { it.addAll(selectedHits) }
        } else {
            selectedHits
        }
        selectNodes(nextSelection, nextSelection.firstOrNull())
    }

    /**
     * The drag is cleared before any work is done, and the finally block closes the history batch
     * even if connecting throws.
     */
    private fun finishTransitionDrag(mouseX: Double, mouseY: Double): Boolean {
        val drag = transitionDrag ?: return false
        transitionDrag = null
        try {
            val portHit = geometry.portAtScreen(mouseX, mouseY)
            val nodeHit = geometry.nodeAtScreen(mouseX, mouseY)
            val connected = when (drag.port) {
                StateTreeNodePortKind.OUTPUT -> {
                    // Target priority is an input port, then any node body, then a new STATE
                    // created at the release point. This means releasing on empty canvas creates a
                    // state and connects to it.
                    val targetNodeId = when {
                        portHit?.port == StateTreeNodePortKind.INPUT -> portHit.nodeId
                        nodeHit != null -> nodeHit.id
                        else -> {
                            val world = geometry.screenToWorld(mouseX, mouseY)
                            addStateAt(StateTreeNodeKind.STATE, world.first, world.second).id
                        }
                    }
                    connectStates(drag.nodeId, targetNodeId)
                }
                StateTreeNodePortKind.INPUT -> {
                    // An input drag never creates a node, and a FINAL node cannot be the source.
                    val sourceNodeId = when {
                        portHit?.port == StateTreeNodePortKind.OUTPUT -> portHit.nodeId
                        nodeHit != null && nodeHit.kind != StateTreeNodeKind.FINAL -> nodeHit.id
                        else -> null
                    }
                    if (sourceNodeId == null) {
                        false
                    } else {
                        connectStates(sourceNodeId, drag.nodeId)
                    }
                }
            }
            // Returns true whether or not a connection was made; a failure is only reported
            // through the status line.
            if (!connected) {
                setStatus(StateTreeEditorLabels.text("status.release_on_state"), false)
            }
            return true
        } finally {
            endHistoryBatch()
        }
    }

    private companion object {
        /**
         * Grid size in world units, because snapping is applied to world positions.
         */
        private const val DRAG_SNAP_GRID: Double = 8.0
    }
}
