/*
 * Tests that StateTreeCanvasGeometry converts between world and screen coordinates and hit-tests
 * nodes, ports and transitions. It also tests that StateTreeAutoLayout places states left to
 * right, and that StateTreeCanvasInteractionHandler turns a drag from a port onto empty canvas
 * into a new connected state. Every test uses the one document and geometry built below. The
 * geometry reads the document through a lambda, so nodes or transitions added during a test are
 * seen by later calls without rebuilding it.
 */
package cn.velvatec.blueprint.client.state_tree.canvas

import cn.velvatec.blueprint.client.state_tree.interaction.StateTreeCanvasInteractionHandler
import cn.velvatec.blueprint.client.state_tree.layout.StateTreeAutoLayout
import cn.velvatec.blueprint.client.state_tree.layout.StateTreeAutoLayoutEdge
import cn.velvatec.blueprint.client.state_tree.layout.StateTreeAutoLayoutNode
import cn.velvatec.blueprint.client.state_tree.model.StateTreeNodePortKind
import cn.velvatec.blueprint.client.state_tree.model.StateTreePortHit
import cn.velvatec.state_tree.authoring.StateTreeAuthoringDocument
import cn.velvatec.state_tree.authoring.StateTreeEditorNode
import cn.velvatec.state_tree.authoring.StateTreeEditorTransition
import cn.velvatec.state_tree.authoring.StateTreeNodeKind
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class StateTreeCanvasGeometryTest {
    /**
     * Offset (20, 10) and zoom 0.5 give screen = canvas origin + offset + world * 0.5. idle has
     * combat as its parent and lies inside that 600 x 400 frame. dead is a FINAL state outside the
     * frame, at world x 800. The transition test adds to this document; with JUnit's default
     * per-method lifecycle, each test gets a new instance and so a fresh document.
     */
    private val document = StateTreeAuthoringDocument(treeId = "dbe_npc:guard").apply {
        editor.offsetX = 20.0
        editor.offsetY = 10.0
        editor.zoom = 0.5
        nodes += StateTreeEditorNode(id = "combat", kind = StateTreeNodeKind.COMPOSITE, x = 0.0, y = 0.0, width = 600.0, height = 400.0)
        nodes += StateTreeEditorNode(id = "idle", parentId = "combat", x = 100.0, y = 100.0, width = 180.0, height = 86.0)
        nodes += StateTreeEditorNode(id = "dead", kind = StateTreeNodeKind.FINAL, x = 800.0, y = 100.0, width = 180.0, height = 86.0)
    }

    // Canvas starts at x 200 (sidebar) and y 26 (top bar), screen 1000 x 600.
    private val geometry = StateTreeCanvasGeometry(
        document = { document },
        canvasLeftProvider = { 200 },
        width = { 1000 },
        height = { 600 },
        canvasTop = 26,
        statusHeight = 0,
        fieldHeight = 18,
        stateNodeW = 180.0,
        stateNodeH = 86.0,
        conduitNodeSize = 104.0,
    )

    @Test
    fun `world and screen points convert both ways through canvas origin, offset and zoom`() {
        // World (100, 100) becomes (200 + 20 + 100 * 0.5, 26 + 10 + 100 * 0.5) = (270, 86), and
        // screenToWorld gives back exactly (100, 100). Screen x 150 lies left of the canvas edge
        // at 200, so it is outside the canvas.
        val screen = geometry.worldToScreen(100.0, 100.0)
        assertEquals(200.0 + 20.0 + 50.0, screen.first)
        assertEquals(26.0 + 10.0 + 50.0, screen.second)
        assertEquals(100.0 to 100.0, geometry.screenToWorld(screen.first, screen.second))
        assertTrue(geometry.insideCanvas(250.0, 100.0))
        assertTrue(!geometry.insideCanvas(150.0, 100.0))
    }

    @Test
    fun `a parent frame is hit on its header but its inside belongs to the nodes in it`() {
        // idle spans world 100..280 x 100..186, at screen 270..360 x 86..129.
        assertEquals("idle", geometry.nodeAtScreen(300.0, 100.0)?.id)
        // Empty inside of the frame (world 400, 300): nothing.
        val inside = geometry.worldToScreen(400.0, 300.0)
        // World (400, 300) is screen (420, 186). That point is inside combat's frame but on none
        // of its children, so the frame itself is not reported there.
        assertNull(geometry.nodeAtScreen(inside.first, inside.second))
        // Frame header (world 300, 5).
        val header = geometry.worldToScreen(300.0, 5.0)
        // World y 5 is just below the frame's top edge, where the frame does take the hit.
        assertEquals("combat", geometry.nodeAtScreen(header.first, header.second)?.id)
    }

    @Test
    fun `ports sit at the middle of the sides and a final state has no output`() {
        // idle's right side is at x 100 + 180 = 280 and its middle at y 100 + 86 / 2 = 143, which
        // is screen (360, 107.5). dead's left side is at 800 and its right side at 980, where a
        // FINAL node offers no output port.
        val idleOut = geometry.worldToScreen(280.0, 143.0)
        assertEquals(StateTreePortHit("idle", StateTreeNodePortKind.OUTPUT), geometry.portAtScreen(idleOut.first, idleOut.second))
        val deadIn = geometry.worldToScreen(800.0, 143.0)
        assertEquals(StateTreePortHit("dead", StateTreeNodePortKind.INPUT), geometry.portAtScreen(deadIn.first, deadIn.second))
        val deadOut = geometry.worldToScreen(980.0, 143.0)
        assertNull(geometry.portAtScreen(deadOut.first, deadOut.second))
    }

    @Test
    fun `opposite transitions between two states are drawn apart and each is hit on its own line`() {
        val there = StateTreeEditorTransition(id = "t1", sourceId = "idle", targetId = "dead")
        val back = StateTreeEditorTransition(id = "t2", sourceId = "dead", targetId = "idle")
        document.transitions += listOf(there, back)
        // Both transitions are in the document, so the non-null assertions hold. The two labels
        // must differ in world y, so opposite transitions between idle and dead are drawn apart
        // rather than on one line.
        val thereLabel = geometry.transitionGeometry(there)!!.label
        val backLabel = geometry.transitionGeometry(back)!!.label
        assertTrue(thereLabel.second != backLabel.second, "$thereLabel / $backLabel")
        val a = geometry.worldToScreen(thereLabel.first, thereLabel.second)
        val b = geometry.worldToScreen(backLabel.first, backLabel.second)
        assertEquals("t1", geometry.transitionAtScreen(a.first, a.second)?.id)
        assertEquals("t2", geometry.transitionAtScreen(b.first, b.second)?.id)
        // 40 screen pixels below t1's label is 80 world units at zoom 0.5, and no transition is
        // hit there.
        assertNull(geometry.transitionAtScreen(a.first, a.second + 40.0))
    }

    @Test
    fun `auto layout puts every transition's target right of its source, also past a state reached by two paths`() {
        val nodes = listOf("idle", "alert", "chase", "attack").map { StateTreeAutoLayoutNode(it, 180.0, 86.0) }
        // chase is reached from idle directly and through alert, and leads on to attack.
        val edges = listOf("idle" to "chase", "idle" to "alert", "alert" to "chase", "chase" to "attack")
            .map { (from, to) -> StateTreeAutoLayoutEdge(from, to) }
        // chase is reached both directly and through alert, so it must sit right of alert as well
        // as right of idle. This gives the x order idle < alert < chase < attack.
        val layout = StateTreeAutoLayout.layout(nodes, edges)
        edges.forEach { edge ->
            assertTrue(layout.positionOf(edge.sourceId)!!.x < layout.positionOf(edge.targetId)!!.x, edge.toString())
        }
    }

    @Test
    fun `dragging from an output port onto empty canvas adds a state there and connects to it`() {
        val added = mutableListOf<Pair<Double, Double>>()
        val connected = mutableListOf<Pair<String, String>>()
        // Only addStateAt and connectStates record anything; the other callbacks do nothing.
        // addStateAt also appends the new node to the document, so the node exists when the
        // handler connects to it.
        val handler = StateTreeCanvasInteractionHandler(
            document = { document },
            geometry = geometry,
            zoomStep = 1.1,
            zoomMin = 0.1,
            zoomMax = 2.5,
            beginHistoryBatch = {},
            endHistoryBatch = {},
            markDirtyDuringDrag = {},
            saveAfterDrag = {},
            clearFieldFocus = {},
            clearSelection = {},
            selectedNodeIds = { emptySet() },
            select = { _, _ -> },
            selectNodes = { _, _ -> },
            bringNodeToFront = {},
            isDoubleClick = { false },
            hasAltDown = { false },
            hasControlDown = { false },
            hasShiftDown = { false },
            makeComposite = {},
            requestBlueprint = { _, _ -> },
            focusTransitionEventField = {},
            addStateAt = { _, x, y ->
                added += x to y
                StateTreeEditorNode(id = "state_1", x = x, y = y).also { document.nodes += it }
            },
            connectStates = { from, to -> connected += from to to; true },
            setStatus = { _, _ -> },
        )
        // Button 0 on idle's output port, at screen (360, 107.5), starts a connection drag, and
        // mouseClicked returns true.
        val port = geometry.worldToScreen(280.0, 143.0)
        assertTrue(handler.mouseClicked(port.first, port.second, 0))
        // World (1200, 600) is screen (820, 336), inside the 1000 x 600 canvas and on no node or
        // port. addStateAt receives exactly that world point, and connectStates links idle to the
        // id of the state it returned.
        val drop = geometry.worldToScreen(1200.0, 600.0)
        assertTrue(handler.mouseReleased(drop.first, drop.second))
        assertEquals(listOf(1200.0 to 600.0), added)
        assertEquals(listOf("idle" to "state_1"), connected)
    }
}
