/*
 * Checks how state tree blueprint sessions record sub-graphs, and how duplicate sub-graph nodes
 * are forked. The first test builds session metadata with openMetadata, remembers it under a
 * blueprint name, and reads it back through StateTreeSubGraphEditorSession. The second builds a
 * parent blueprint with two nodes on the same sub-state and runs forkDuplicateSubGraphNodes over
 * it.
 */
package cn.velvatec.blueprint.client.state_tree.bridge

import cn.velvatec.blueprint.client.MgmcBlueprintEditorSession
import cn.velvatec.blueprint.subgraph.transform.StateTreeMgmcSubGraphWrapper
import com.google.gson.JsonParser
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class StateTreeSubGraphEditorSessionTest {
    @Test
    fun `a sub-graph opened from a state tree blueprint reads back as a sub-graph session of its owner`() {
        // An empty ownerKind reads back as "STATE" in the session.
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
        // The same metadata under the spark_animation_graph kind does not count as a sub-graph
        // session, so the kind is checked too.
        MgmcBlueprintEditorSession.remember("anim/main", "spark_animation_graph", metadata)
        assertFalse(StateTreeSubGraphEditorSession.isSubGraphSession("anim/main"))
    }

    @Test
    fun `a second node on the same sub-graph gets a copy of its own, in the blueprint and on the editor node`() {
        fun node(id: String) = """{"id": "$id", "type": "dbe_npc:state_tree_subgraph",
            "inputs": {"sub_state_id": {"type": "value", "value": "walk"}, "display_name": {"type": "value", "value": "Walk"}}}"""
        fun uiNode(id: String) = """{"id": "$id", "defId": "dbe_npc:state_tree_subgraph", "inputValues": {"sub_state_id": "walk", "display_name": "Walk"}}"""
        // Both "patrol" and "return" point at sub-state "walk", in execution and in ui nodes
        // alike.
        val parent = """{"execution": [${node("patrol")}, ${node("return")}], "ui": {"nodes": [${uiNode("patrol")}, ${uiNode("return")}]}}"""
        val walkRef = StateTreeMgmcSubGraphWrapper.generatedSubGraphRef("dbe_npc:guard", "STATE", "idle", "walk")
        // The map gives the existing child blueprint for the generated walk ref, keyed as the
        // wrapper itself builds it.
        val forked = StateTreeMgmcSubGraphWrapper.forkDuplicateSubGraphNodes(parent, "dbe_npc:guard", "STATE", "idle", mapOf(walkRef to """{"execution": []}"""))
        // The first node keeps "walk"; only the second, "return", is forked, to "walk_copy", with
        // one child blueprint to write.
        assertEquals(mapOf("return" to "walk_copy"), forked.nodeSubGraphIds)
        assertEquals(1, forked.childWrites.size)
        // ui node 1 is "return", so its editor inputValues are rewritten to the copy as well.
        val editorNode = JsonParser.parseString(forked.parentJson).asJsonObject["ui"].asJsonObject["nodes"].asJsonArray[1].asJsonObject
        assertEquals("walk_copy", editorNode["inputValues"].asJsonObject["sub_state_id"].asString)
    }
}
