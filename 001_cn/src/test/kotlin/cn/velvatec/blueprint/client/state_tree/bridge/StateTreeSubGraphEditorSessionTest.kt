package cn.velvatec.blueprint.client.state_tree.bridge

import cn.velvatec.blueprint.client.MgmcBlueprintEditorSession
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class StateTreeSubGraphEditorSessionTest {
    @Test
    fun `a sub-graph opened from a state tree blueprint reads back as a sub-graph session of its owner`() {
        val metadata = StateTreeSubGraphEditorSession.openMetadata(
            treeId = "dbe_npc:guard",
            subGraphRef = "dbe_npc:generated/guard/state/idle/sub_1",
            ownerKind = "",
            ownerId = "idle",
            subGraphId = "sub_1",
            parentSubGraphNodeId = "state_tree_subgraph_sub_1",
            stateIds = listOf("idle", "chase"),
            displayName = "Patrol",
            inheritedEventName = "hit",
            inheritedEventMemberPorts = "damage",
            extraMetadata = emptyMap(),
        )
        MgmcBlueprintEditorSession.remember("guard/sub_1", "state_tree", metadata)
        val session = StateTreeSubGraphEditorSession.subGraphSession("guard/sub_1")!!
        assertEquals("dbe_npc:generated/guard/state/idle/sub_1", session.ref)
        assertEquals("state_tree_subgraph_sub_1", session.parentNodeId)
        assertEquals("STATE", session.ownerKind)
        assertEquals("idle", session.ownerId)
        assertEquals("damage", session.inheritedEventMemberPorts)

        // The state tree blueprint itself, without a sub-graph id, is a session but no sub-graph session.
        MgmcBlueprintEditorSession.remember("guard/idle", "state_tree", metadata - StateTreeSubGraphEditorSession.KEY_SUBGRAPH_ID)
        assertTrue(StateTreeSubGraphEditorSession.isStateTreeSession("guard/idle"))
        assertNull(StateTreeSubGraphEditorSession.subGraphSession("guard/idle"))
        MgmcBlueprintEditorSession.remember("anim/main", "spark_animation_graph", metadata)
        assertFalse(StateTreeSubGraphEditorSession.isSubGraphSession("anim/main"))
    }
}
