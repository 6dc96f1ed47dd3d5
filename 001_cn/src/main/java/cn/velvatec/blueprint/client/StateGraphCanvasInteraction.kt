/*
 * Routes mouse clicks, drags, releases and scrolls on a graph canvas to one interaction at a time,
 * keeping only drag and double-click state itself and asking Callbacks for every hit test,
 * selection and edit. A click picks one of entry drag, pan, transition drag, node selection and
 * drag, transition selection or blank click, and records any drag in the fields below.
 * mouseDragged reads those fields to move the entry or node or to pan. mouseReleased clears them
 * and calls endHistoryBatch. Transition drags are tracked by the callbacks, so drag and release
 * check hasTransitionDrag before anything else.
 */
package cn.velvatec.blueprint.client

/**
 * Mouse-routing state machine for the state graph canvas.
 *
 * This class only decides which interaction should run for the current mouse
 * event; hit testing, rendering and graph changes go through [Callbacks].
 */
class StateGraphCanvasInteraction(private val callbacks: Callbacks) {
    /**
     * Only insideCanvas, clearFieldFocus, selectNode, selectTransition, screenToWorld, moveNodeTo
     * and panBy have no default, so an implementation must supply at least these seven.
     */
    interface Callbacks {
        fun onMousePosition(mouseX: Double, mouseY: Double) {}

        fun acceptOverlayClick(mouseX: Double, mouseY: Double): Boolean = false

        fun handleButtonClick(mouseX: Double, mouseY: Double): Boolean = false

        fun handleTextFieldClick(mouseX: Double, mouseY: Double, button: Int): Boolean = false

        fun insideCanvas(mouseX: Double, mouseY: Double): Boolean

        fun insideSidebar(mouseX: Double, mouseY: Double): Boolean = false

        fun clearFieldFocus()

        fun entryAt(mouseX: Double, mouseY: Double): EntryHit? = null

        fun entryPosition(entry: EntryHit): Pair<Double, Double> = 0.0 to 0.0

        fun nodeAt(mouseX: Double, mouseY: Double): NodeHit? = null

        fun nodePosition(nodeId: String): Pair<Double, Double> = 0.0 to 0.0

        fun portAt(mouseX: Double, mouseY: Double): PortHit? = null

        fun transitionAt(mouseX: Double, mouseY: Double): TransitionHit? = null

        /**
         * By default a FINAL node cannot be the source of a transition.
         */
        fun canStartTransitionFrom(node: NodeHit): Boolean = node.kind != NodeKind.FINAL

        /**
         * The default assumes every node has a port named "OUTPUT"; returning null stops a
         * button-1 press on the node from starting a transition drag.
         */
        fun outputPortForNode(node: NodeHit): PortHit? = PortHit(node.id, "OUTPUT")

        fun startTransitionDrag(port: PortHit) {}

        /**
         * While this returns true, drag and release events go to the callbacks' transition drag
         * and skip this class's own drag state.
         */
        fun hasTransitionDrag(): Boolean = false

        fun finishTransitionDrag(mouseX: Double, mouseY: Double): Boolean = false

        fun bringNodeToFront(node: NodeHit) {}

        fun selectNode(node: NodeHit)

        fun onNodeDoubleClick(node: NodeHit): Boolean = false

        fun onNodeDragStart(node: NodeHit) {}

        fun selectTransition(transition: TransitionHit)

        fun onTransitionDoubleClick(transition: TransitionHit): Boolean = false

        fun focusTransition(transition: TransitionHit) {}

        fun onBlankCanvasClick() {}

        fun screenToWorld(mouseX: Double, mouseY: Double): Pair<Double, Double>

        fun beginHistoryBatch() {}

        fun endHistoryBatch() {}

        fun moveEntryTo(entry: EntryHit, worldX: Double, worldY: Double) {}

        fun moveNodeTo(nodeId: String, worldX: Double, worldY: Double)

        fun panBy(deltaX: Double, deltaY: Double)

        fun scrollSidebar(scrollY: Double): Boolean = false

        fun zoomCanvas(mouseX: Double, mouseY: Double, scrollY: Double): Boolean = false
    }

    data class EntryHit(val id: String = "entry")

    data class NodeHit(val id: String, val kind: NodeKind = NodeKind.STATE)

    data class PortHit(val nodeId: String, val port: String)

    data class TransitionHit(val id: String)

    enum class NodeKind {
        STATE,
        ROUTER,
        FINAL
    }

    /**
     * Set by mouseClicked and cleared by mouseReleased; mouseDragged moves whatever is set.
     */
    private var draggingEntry: EntryHit? = null
    private var draggingNodeId: String? = null
    private var panning = false
    /**
     * The grab point's offset from the item's position, in world space, so the item does not jump
     * to the cursor: grabbing a node at world (110, 60) whose position is (100, 50) gives (10,
     * 10), and dragging to world (200, 80) moves it to (190, 70).
     */
    private var dragOffsetX = 0.0
    private var dragOffsetY = 0.0
    /**
     * Keys such as "state:<id>" or "transition:<id>", so a double-click only counts on the same
     * item.
     */
    private var lastClickTarget: String? = null
    private var lastClickTimeMs = 0L

    /**
     * Overlay, button and text-field handlers get the first chance at a click; outside the canvas
     * the result is false, and inside it the result is always true.
     */
    fun mouseClicked(mouseX: Double, mouseY: Double, button: Int): Boolean {
        callbacks.onMousePosition(mouseX, mouseY)
        if (callbacks.acceptOverlayClick(mouseX, mouseY)) return true
        if (callbacks.handleButtonClick(mouseX, mouseY)) return true
        if (callbacks.handleTextFieldClick(mouseX, mouseY, button)) return true
        if (!callbacks.insideCanvas(mouseX, mouseY)) return false
        // Focus is cleared only after the earlier handlers have declined, so a click on a text
        // field keeps its focus.
        callbacks.clearFieldFocus()

        // The entry is tested before nodes and ports; only button 0 drags it, and other buttons
        // fall through to the checks below.
        callbacks.entryAt(mouseX, mouseY)?.let { entry ->
            if (button == 0) {
                val world = callbacks.screenToWorld(mouseX, mouseY)
                val entryPos = callbacks.entryPosition(entry)
                callbacks.beginHistoryBatch()
                draggingEntry = entry
                dragOffsetX = world.first - entryPos.first
                dragOffsetY = world.second - entryPos.second
                return true
            }
        }

        val node = callbacks.nodeAt(mouseX, mouseY)
        val port = callbacks.portAt(mouseX, mouseY)
        // Because && binds tighter than ||, button 2 always pans and button 1 pans only when no
        // node is hit, so a button-1 press on a port outside any node pans rather than reaching
        // the port check.
        if (button == 2 || button == 1 && node == null) {
            panning = true
            return true
        }
        if ((button == 0 || button == 1) && port != null) {
            callbacks.startTransitionDrag(port)
            return true
        }
        // The click is consumed even when canStartTransitionFrom refuses, so button 1 never
        // selects a node.
        if (button == 1 && node != null) {
            if (callbacks.canStartTransitionFrom(node)) {
                callbacks.outputPortForNode(node)?.let(callbacks::startTransitionDrag)
            }
            return true
        }
        // Transitions are hit-tested only for button 0 and only where no node is hit, so a node
        // wins over a transition drawn under it.
        val transition = if (button == 0 && node == null) callbacks.transitionAt(mouseX, mouseY) else null
        if (node != null) {
            callbacks.bringNodeToFront(node)
            callbacks.selectNode(node)
            // isDoubleClick runs before the callback and records this click either way; if
            // onNodeDoubleClick declines, the click goes on to start a drag.
            if (isDoubleClick("state:${node.id}") && callbacks.onNodeDoubleClick(node)) return true
            if (button == 0) {
                val world = callbacks.screenToWorld(mouseX, mouseY)
                val nodePos = callbacks.nodePosition(node.id)
                // This batch is closed by endHistoryBatch in mouseReleased, so one drag forms one
                // history step.
                callbacks.beginHistoryBatch()
                draggingNodeId = node.id
                dragOffsetX = world.first - nodePos.first
                dragOffsetY = world.second - nodePos.second
                callbacks.onNodeDragStart(node)
            }
            return true
        }
        if (transition != null) {
            callbacks.selectTransition(transition)
            // A single click focuses the transition, while a double-click that the callback
            // declines neither focuses it nor falls through.
            if (isDoubleClick("transition:${transition.id}")) {
                if (callbacks.onTransitionDoubleClick(transition)) return true
            } else {
                callbacks.focusTransition(transition)
            }
            return true
        }
        callbacks.onBlankCanvasClick()
        return true
    }

    /**
     * dragX and dragY are passed to panBy as they are; a transition drag comes first, then the
     * entry, then the node, then panning.
     */
    fun mouseDragged(mouseX: Double, mouseY: Double, button: Int, dragX: Double, dragY: Double): Boolean {
        callbacks.onMousePosition(mouseX, mouseY)
        if (callbacks.hasTransitionDrag()) return true
        draggingEntry?.let { entry ->
            val world = callbacks.screenToWorld(mouseX, mouseY)
            callbacks.moveEntryTo(entry, world.first - dragOffsetX, world.second - dragOffsetY)
            return true
        }
        draggingNodeId?.let { nodeId ->
            if (button == 0) {
                val world = callbacks.screenToWorld(mouseX, mouseY)
                callbacks.moveNodeTo(nodeId, world.first - dragOffsetX, world.second - dragOffsetY)
                return true
            }
        }
        if (panning) {
            callbacks.panBy(dragX, dragY)
            return true
        }
        return false
    }

    fun mouseReleased(mouseX: Double, mouseY: Double, button: Int): Boolean {
        callbacks.onMousePosition(mouseX, mouseY)
        // This returns early, leaving the drag fields and the history batch untouched.
        if (callbacks.hasTransitionDrag()) return callbacks.finishTransitionDrag(mouseX, mouseY)
        // A finished entry drag, node drag or pan calls endHistoryBatch once; with none of them,
        // the release counts as handled only inside the canvas.
        val hadDrag = draggingNodeId != null || draggingEntry != null || panning
        draggingNodeId = null
        draggingEntry = null
        panning = false
        if (hadDrag) {
            callbacks.endHistoryBatch()
            return true
        }
        return callbacks.insideCanvas(mouseX, mouseY)
    }

    fun mouseScrolled(mouseX: Double, mouseY: Double, scrollY: Double): Boolean {
        // The sidebar is checked before the canvas, so a scroll there never zooms.
        if (callbacks.insideSidebar(mouseX, mouseY)) return callbacks.scrollSidebar(scrollY)
        if (!callbacks.insideCanvas(mouseX, mouseY)) return false
        return callbacks.zoomCanvas(mouseX, mouseY, scrollY)
    }

    /**
     * Every call replaces the stored target and time, so a third quick click counts as double
     * again; clicks on the same target at 1000 ms and 1300 ms give 300 ≤ 350, which is true.
     */
    private fun isDoubleClick(target: String): Boolean {
        val now = System.currentTimeMillis()
        val isDouble = lastClickTarget == target && now - lastClickTimeMs <= DOUBLE_CLICK_MS
        lastClickTarget = target
        lastClickTimeMs = now
        return isDouble
    }

    private companion object {
        private const val DOUBLE_CLICK_MS = 350L
    }
}
