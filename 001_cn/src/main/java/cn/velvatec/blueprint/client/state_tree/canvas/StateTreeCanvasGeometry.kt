package cn.velvatec.blueprint.client.state_tree.canvas

import cn.velvatec.blueprint.client.state_tree.model.StateTreeNodePortKind
import cn.velvatec.blueprint.client.state_tree.model.StateTreePortHit
import cn.velvatec.blueprint.client.state_tree.model.StateTreeScreenRect
import cn.velvatec.blueprint.client.state_tree.model.StateTreeTransitionGeometry
import cn.velvatec.blueprint.client.state_tree.parent.StateTreeParentFrameGeometry
import cn.velvatec.state_tree.authoring.StateTreeAuthoringDocument
import cn.velvatec.state_tree.authoring.StateTreeEditorNode
import cn.velvatec.state_tree.authoring.StateTreeEditorTransition
import cn.velvatec.state_tree.authoring.StateTreeNodeKind
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min

/**
 * Geometry of the state tree canvas: world/screen conversion (screen = canvas origin + offset +
 * world * zoom, the canvas origin being the canvas's left edge and the top bar's bottom), node
 * sizes, port points, transition end points and the hit-tests the canvas input uses.
 *
 * Input ports sit in the middle of a node's left side, output ports in the middle of its right
 * side; final states have no output port.
 */
class StateTreeCanvasGeometry(
    private val document: () -> StateTreeAuthoringDocument,
    private val canvasLeftProvider: () -> Int,
    private val width: () -> Int,
    private val height: () -> Int,
    private val canvasTop: Int,
    private val statusHeight: Int,
    private val fieldHeight: Int,
    private val stateNodeW: Double,
    private val stateNodeH: Double,
    private val conduitNodeSize: Double,
) {
    private fun zoom(): Double = document().editor.zoom

    fun worldToScreen(x: Double, y: Double): Pair<Double, Double> {
        val editor = document().editor
        // Left 100, offsetX 20, zoom 2 and world x 10 give screen x 100 + 20 + 20 = 140.
        return (canvasLeftProvider() + editor.offsetX + x * editor.zoom) to (canvasTop + editor.offsetY + y * editor.zoom)
    }

    fun screenToWorld(x: Double, y: Double): Pair<Double, Double> {
        val editor = document().editor
        // The inverse of worldToScreen: with the same values, screen x 140 gives back world x 10.
        return ((x - canvasLeftProvider() - editor.offsetX) / editor.zoom) to ((y - canvasTop - editor.offsetY) / editor.zoom)
    }

    /**
     * The right and bottom edges are exclusive, and the bottom statusHeight pixels belong to the
     * status bar.
     */
    fun insideCanvas(x: Double, y: Double): Boolean =
        x >= canvasLeftProvider() && x < width() && y >= canvasTop && y < height() - statusHeight

    fun isParentFrame(node: StateTreeEditorNode): Boolean = StateTreeParentFrameGeometry.isParentFrame(node)

    /** Conduits are squares of [conduitNodeSize]; every other node is at least the default state size. */
    fun visualNodeWidth(node: StateTreeEditorNode): Double =
        if (node.kind == StateTreeNodeKind.CONDUIT) conduitNodeSize else StateTreeParentFrameGeometry.visualWidth(node, stateNodeW)

    fun visualNodeHeight(node: StateTreeEditorNode): Double =
        if (node.kind == StateTreeNodeKind.CONDUIT) conduitNodeSize else StateTreeParentFrameGeometry.visualHeight(node, stateNodeH)

    fun screenNodeWidth(node: StateTreeEditorNode): Double = visualNodeWidth(node) * zoom()

    fun screenNodeHeight(node: StateTreeEditorNode): Double = visualNodeHeight(node) * zoom()

    private fun screenRect(node: StateTreeEditorNode): StateTreeScreenRect {
        val p = worldToScreen(node.x, node.y)
        return StateTreeScreenRect(p.first, p.second, screenNodeWidth(node), screenNodeHeight(node))
    }

    /**
     * The topmost node under the point. Ordinary nodes are drawn above parent frames, so they are
     * tested first (last drawn first); a frame is hit only on its header and edges.
     */
    fun nodeAtScreen(x: Double, y: Double): StateTreeEditorNode? {
        val nodes = document().nodes
        // Searched from the end of the list, so the node drawn last wins where nodes overlap.
        nodes.asReversed().firstOrNull { !isParentFrame(it) && screenRect(it).contains(x, y) }?.let { return it }
        return nodes.asReversed().firstOrNull {
            isParentFrame(it) && StateTreeParentFrameGeometry.hitFrame(screenRect(it), zoom(), x, y)
        }
    }

    fun portWorldPoint(node: StateTreeEditorNode, port: StateTreeNodePortKind): Pair<Double, Double> {
        val midY = node.y + visualNodeHeight(node) / 2.0
        return when (port) {
            StateTreeNodePortKind.INPUT -> node.x to midY
            StateTreeNodePortKind.OUTPUT -> (node.x + visualNodeWidth(node)) to midY
        }
    }

    /** A port is hit within a radius that follows the zoom, between 5 and 10 pixels. */
    fun portAtScreen(x: Double, y: Double): StateTreePortHit? {
        // Zoom 0.5 gives 4, raised to 5; zoom 1 gives 8; zoom 2 gives 16, capped at 10.
        val radius = (8.0 * zoom()).coerceIn(5.0, 10.0)
        document().nodes.asReversed().forEach { node ->
            val ports = if (node.kind == StateTreeNodeKind.FINAL) {
                listOf(StateTreeNodePortKind.INPUT)
            } else {
                // The output port is tested first, so where both ports of a small node are in
                // range, the output wins.
                listOf(StateTreeNodePortKind.OUTPUT, StateTreeNodePortKind.INPUT)
            }
            ports.forEach { port ->
                val world = portWorldPoint(node, port)
                val screen = worldToScreen(world.first, world.second)
                // The first port in range is returned, not the nearest one; nodes later in the
                // list are tested first.
                if (hypot(screen.first - x, screen.second - y) <= radius) return StateTreePortHit(node.id, port)
            }
        }
        return null
    }

    /**
     * World points of a transition: from the source's edge to the target's edge along the line
     * between their centres, and the label at the middle. A transition whose reverse also exists
     * is shifted sideways so the two lines stay apart; a self transition loops over the node's
     * top. Null when either end is missing.
     */
    fun transitionGeometry(transition: StateTreeEditorTransition): StateTreeTransitionGeometry? {
        val doc = document()
        val source = doc.node(transition.sourceId) ?: return null
        val target = doc.node(transition.targetId) ?: return null
        val sw = visualNodeWidth(source)
        val sh = visualNodeHeight(source)
        // A self transition runs from three quarters to one quarter along the top edge, with its
        // label 30 world units above.
        if (source.id == target.id) {
            val top = source.y
            return StateTreeTransitionGeometry(
                source = (source.x + sw * 0.75) to top,
                target = (source.x + sw * 0.25) to top,
                label = (source.x + sw / 2.0) to (top - 30.0),
            )
        }
        val tw = visualNodeWidth(target)
        val th = visualNodeHeight(target)
        var sx = source.x + sw / 2.0
        var sy = source.y + sh / 2.0
        var tx = target.x + tw / 2.0
        var ty = target.y + th / 2.0
        val length = hypot(tx - sx, ty - sy)
        // Coinciding centres give no direction to follow, so every point stays at the centre.
        if (length < 1e-6) return StateTreeTransitionGeometry(sx to sy, tx to ty, sx to sy)
        if (doc.transitions.any { it.sourceId == target.id && it.targetId == source.id }) {
            // A quarter turn of the direction, 12 world units long. Each transition of a pair
            // turns its own source-to-target direction, so A→B and B→A move to opposite sides.
            val nx = -(ty - sy) / length * REVERSE_SPACING
            val ny = (tx - sx) / length * REVERSE_SPACING
            sx += nx; sy += ny; tx += nx; ty += ny
        }
        // Clipped against a box of the node's size around the shifted centre, not the node's own
        // box.
        val start = rectEdgePoint(sx, sy, tx, ty, sw / 2.0, sh / 2.0)
        val end = rectEdgePoint(tx, ty, sx, sy, tw / 2.0, th / 2.0)
        return StateTreeTransitionGeometry(start, end, ((start.first + end.first) / 2.0) to ((start.second + end.second) / 2.0))
    }

    /** Where the ray from (cx, cy) towards (towardX, towardY) leaves a box of the given half sizes. */
    private fun rectEdgePoint(cx: Double, cy: Double, towardX: Double, towardY: Double, halfW: Double, halfH: Double): Pair<Double, Double> {
        val dx = towardX - cx
        val dy = towardY - cy
        // A zero component sets no limit on that axis.
        val scaleX = if (dx == 0.0) Double.MAX_VALUE else halfW / kotlin.math.abs(dx)
        val scaleY = if (dy == 0.0) Double.MAX_VALUE else halfH / kotlin.math.abs(dy)
        // Capped at 1 so the point never goes past the target point. From (0, 0) towards (100, 20)
        // with half sizes 40 and 20: scales 0.4 and 1 give (40, 8).
        val scale = min(min(scaleX, scaleY), 1.0)
        return (cx + dx * scale) to (cy + dy * scale)
    }

    /** The line end a little short of the target, so the arrow head drawn there touches the node border. */
    fun arrowTipPoint(x1: Double, y1: Double, x2: Double, y2: Double): Pair<Double, Double> {
        val length = hypot(x2 - x1, y2 - y1)
        // A line no longer than the gap keeps its own end.
        if (length <= ARROW_GAP) return x2 to y2
        // From (0, 0) to (10, 0), the tip is at (8, 0).
        return (x2 - (x2 - x1) / length * ARROW_GAP) to (y2 - (y2 - y1) / length * ARROW_GAP)
    }

    /**
     * The transition whose label bubble (radius 7 on screen) or line is under the point; where
     * several are, the nearest wins.
     */
    fun transitionAtScreen(x: Double, y: Double): StateTreeEditorTransition? =
        document().transitions.mapNotNull { transition ->
            val g = transitionGeometry(transition) ?: return@mapNotNull null
            val a = worldToScreen(g.source.first, g.source.second)
            val b = worldToScreen(g.target.first, g.target.second)
            val label = worldToScreen(g.label.first, g.label.second)
            val labelDistance = hypot(label.first - x, label.second - y)
            val lineDistance = distanceToSegment(x, y, a.first, a.second, b.first, b.second)
            // Distances are in screen pixels, because every point was converted first: within 7 of
            // the label or 5 of the line.
            if (labelDistance > LABEL_HIT_RADIUS && lineDistance > LINE_HIT_DISTANCE) null
            else transition to min(labelDistance, lineDistance)
        }.minByOrNull { it.second }?.first

    private fun distanceToSegment(px: Double, py: Double, ax: Double, ay: Double, bx: Double, by: Double): Double {
        val dx = bx - ax
        val dy = by - ay
        val lengthSq = dx * dx + dy * dy
        // t is clamped to [0, 1], so points beyond either end measure to that end; a zero-length
        // segment measures to its start.
        val t = if (lengthSq == 0.0) 0.0 else (((px - ax) * dx + (py - ay) * dy) / lengthSq).coerceIn(0.0, 1.0)
        return hypot(px - (ax + t * dx), py - (ay + t * dy))
    }

    /** Nodes whose screen box overlaps the rectangle (touching counts). */
    fun nodesIntersectingScreenRect(rect: StateTreeScreenRect): List<StateTreeEditorNode> =
        document().nodes.filter { node ->
            val r = screenRect(node)
            // The comparisons use <=, so boxes that only share an edge count as overlapping.
            r.x <= rect.x + rect.w && rect.x <= r.x + r.w && r.y <= rect.y + rect.h && rect.y <= r.y + r.h
        }

    /** The world box around every node, or null for an empty document. */
    fun graphBounds(): StateTreeScreenRect? {
        val nodes = document().nodes
        if (nodes.isEmpty()) return null
        val minX = nodes.minOf { it.x }
        val minY = nodes.minOf { it.y }
        val maxX = nodes.maxOf { it.x + visualNodeWidth(it) }
        val maxY = nodes.maxOf { it.y + visualNodeHeight(it) }
        // World coordinates despite the rectangle type, and never below 1 on either side.
        return StateTreeScreenRect(minX, minY, max(maxX - minX, 1.0), max(maxY - minY, 1.0))
    }

    /** The inline node id field: across the node's top, inset by 4 pixels, one field high. */
    fun nodeIdFieldRect(node: StateTreeEditorNode): StateTreeScreenRect {
        val r = screenRect(node)
        // A node 120 pixels wide on screen gets a field 112 pixels wide.
        return StateTreeScreenRect(r.x + 4.0, r.y + 4.0, r.w - 8.0, fieldHeight.toDouble())
    }

    private companion object {
        /**
         * REVERSE_SPACING is in world units; the two hit distances below are in screen pixels.
         */
        private const val REVERSE_SPACING = 12.0
        private const val ARROW_GAP = 2.0
        private const val LABEL_HIT_RADIUS = 7.0
        private const val LINE_HIT_DISTANCE = 5.0
    }
}
