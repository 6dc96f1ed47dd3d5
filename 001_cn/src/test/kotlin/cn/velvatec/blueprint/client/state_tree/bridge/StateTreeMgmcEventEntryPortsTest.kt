/*
 * Checks that event member names stored in an editor session appear as extra output ports on the
 * state tree's event entry node only while editing. The member list is remembered under a
 * blueprint name; reapply adds the ports to the entry nodes of that blueprint, restore takes them
 * back off, and applyLatestNode gives them to an entry node placed later.
 */
package cn.velvatec.blueprint.client.state_tree.bridge

import cn.velvatec.blueprint.client.MgmcBlueprintEditorSession
import ltd.opens.mg.mc.client.gui.blueprint.BlueprintState
import ltd.opens.mg.mc.client.gui.components.GuiNode
import ltd.opens.mg.mc.core.blueprint.NodeDefinition
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class StateTreeMgmcEventEntryPortsTest {
    /**
     * Each test definition has one ENTITY output named "entity", so any port beyond it was added
     * by the bridge.
     */
    private fun definition(id: String) = NodeDefinition(
        id, id, "node_category.state_tree", "", 0, emptyList(),
        listOf(NodeDefinition.PortDefinition("entity", "entity", NodeDefinition.PortType.ENTITY, 0, false, null, emptyArray(), null)),
        emptyMap(), "dbe_npc",
    )

    @Test
    fun `event members show as ports on the entry node only while editing, never in what is saved`() {
        // Members are newline-separated; the repeated "damage" shows up as a single port.
        MgmcBlueprintEditorSession.remember("trees/guard/hit", "state_tree", mapOf("state_tree_event_member_ports" to "damage\nattacker\ndamage"))
        val state = BlueprintState()
        val entry = GuiNode(definition("dbe_npc:on_state_tree_event"), 0f, 0f).also { state.nodes += it }
        val other = GuiNode(definition("dbe_npc:set_state_variable"), 0f, 0f).also { state.nodes += it }

        StateTreeMgmcEventEntryPorts.reapply("trees/guard/hit", state)
        // A second reapply adds nothing more: the ports are not doubled.
        StateTreeMgmcEventEntryPorts.reapply("trees/guard/hit", state)
        assertEquals(listOf("entity", "damage", "attacker"), entry.outputs.map { it.id })
        // Only the on_state_tree_event node gets the members; the other node keeps its one port.
        assertEquals(listOf("entity"), other.outputs.map { it.id })

        assertTrue(StateTreeMgmcEventEntryPorts.restore(state))
        assertEquals(listOf("entity"), entry.outputs.map { it.id })
        // restore returns true when it took ports off and false when there were none left.
        assertFalse(StateTreeMgmcEventEntryPorts.restore(state))

        // A node placed from the menu later gets them too.
        val placed = GuiNode(definition("dbe_npc:on_state_tree_event"), 0f, 0f).also { state.nodes += it }
        StateTreeMgmcEventEntryPorts.applyLatestNode(state, placed.definition)
        assertEquals(listOf("entity", "damage", "attacker"), placed.outputs.map { it.id })
    }
}
