/*
 * Checks MgmcInputChoicePopup on a bare BlueprintState with no host running. A popup is opened for
 * one input port of one node with a list of choices; typed characters and keys reach it through
 * the blueprint name it was opened for, and accepting a row writes into the node's inputValues and
 * the state's history. JUnit makes a new instance per test method, so each test starts with a
 * fresh state, node and choice list.
 */
package cn.velvatec.blueprint.client.mgmc

import ltd.opens.mg.mc.client.gui.blueprint.BlueprintState
import ltd.opens.mg.mc.client.gui.components.GuiNode
import ltd.opens.mg.mc.core.blueprint.NodeDefinition
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.lwjgl.glfw.GLFW

class MgmcInputChoicePopupTest {
    private val state = BlueprintState()
    /**
     * The node's definition has no ports; only its inputValues object is written by the popup.
     */
    private val node = GuiNode(
        NodeDefinition("dbe_npc:set_head_look_control", "Head look", "node_category.npc.ai", "", 0, emptyList(), emptyList(), emptyMap(), "dbe_npc"),
        0f,
        0f,
    ).also { state.nodes += it }
    /**
     * searchTerms adds words a row matches besides its label; linkedValues are extra port values
     * written with the row's value.
     */
    private val choices = listOf(
        MgmcInputChoicePopup.Choice("view", "Follow camera", searchTerms = "camera"),
        MgmcInputChoicePopup.Choice("animation", "Use animation", linkedValues = mapOf("weight" to "1", "mode" to "animation_linked")),
        MgmcInputChoicePopup.Choice("additive", "Camera and animation", searchTerms = "camera"),
    )

    @Test
    fun `typed words narrow the rows and enter writes the chosen value as one undo step`() {
        MgmcInputChoicePopup.open("bp", state, node, "mode", choices, "none", searchable = true)
        "cam anim".forEach { MgmcInputChoicePopup.charTyped("bp", it) }
        assertTrue(MgmcInputChoicePopup.keyPressed("bp", GLFW.GLFW_KEY_ENTER, 0))
        assertEquals("additive", node.inputValues.get("mode").asString)
        // The value is written as one history step, and the state is marked dirty.
        assertEquals(1, state.history.size)
        assertTrue(state.isDirty)
        // Accepting closes the popup.
        assertFalse(MgmcInputChoicePopup.keyPressed("bp", GLFW.GLFW_KEY_ENTER, 0))
    }

    @Test
    fun `linked values are written after the chosen one and win on the same port`() {
        // The current value "animation" makes its row the preselected one, so Enter accepts it
        // with no search.
        node.inputValues.addProperty("mode", "animation")
        MgmcInputChoicePopup.open("bp", state, node, "mode", choices, "none")
        // The row of the current value is preselected.
        assertTrue(MgmcInputChoicePopup.keyPressed("bp", GLFW.GLFW_KEY_ENTER, 0))
        // The linked "mode" is written after the chosen "animation" and so overwrites it on the
        // same port.
        assertEquals("animation_linked", node.inputValues.get("mode").asString)
        assertEquals("1", node.inputValues.get("weight").asString)
    }

    @Test
    fun `a popup answers only the blueprint it was opened for and escape closes it untouched`() {
        MgmcInputChoicePopup.open("bp", state, node, "mode", choices, "none")
        // A key for another blueprint returns false and leaves the popup open, so the Escape that
        // follows still reaches it.
        assertFalse(MgmcInputChoicePopup.keyPressed("other", GLFW.GLFW_KEY_ENTER, 0))
        assertTrue(MgmcInputChoicePopup.keyPressed("bp", GLFW.GLFW_KEY_ESCAPE, 0))
        assertFalse(node.inputValues.has("mode"))
        assertFalse(state.isDirty)
    }
}
