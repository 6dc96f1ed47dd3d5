/*
 * Exercises NpcFactionEditorState alone, with no host, built from faction option payloads and a
 * selected id. The three tests cover deletion, snapshot fallback and relation editing. Deletion is
 * refused for the last faction and picks the first other faction as the replacement. A snapshot
 * missing the selection falls back to the first faction or to none. Relation input is normalized
 * before it is stored either as the faction's default player relation or as an entry for the
 * chosen target faction.
 */
package cn.velvatec.npc.client.gui.screen.faction

import cn.velvatec.npc.network.editor.basic.NpcFactionOptionPayload
import cn.velvatec.npc.network.editor.basic.NpcFactionRelationOptionPayload
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class NpcFactionEditorStateTest {
    /**
     * Each faction gets its uppercased id as display name, "NEUTRAL" as default player relation,
     * and one relation payload per (target id, relation) pair.
     */
    private fun faction(id: String, vararg relations: Pair<String, String>) =
        NpcFactionOptionPayload(id, id.uppercase(), "NEUTRAL", relations.map { NpcFactionRelationOptionPayload(it.first, it.second) })

    @Test
    fun `the last faction can't be deleted and a deleted faction hands over to the first other one`() {
        val single = NpcFactionEditorState(listOf(faction("faction_1")), "faction_1")
        // With a single faction, deletion is refused.
        assertFalse(single.canDeleteSelectedFaction())

        val state = NpcFactionEditorState(listOf(faction("faction_1"), faction("guards"), faction("faction_3")), "guards")
        assertTrue(state.canDeleteSelectedFaction())
        assertEquals("faction_1", state.deleteReplacementFactionId())
        // Here faction_1 and faction_3 exist among three factions, and the next index expected is
        // 2.
        assertEquals(2, state.nextFactionIndex())
    }

    @Test
    fun `a snapshot without the selected faction falls back to the first one`() {
        val state = NpcFactionEditorState(listOf(faction("a"), faction("b")), "b")
        // The selected "b" is missing from the new list, so selection falls back to "a" and the
        // rename field takes A's display name.
        state.applySnapshot(listOf(faction("a")), "")
        assertEquals("a", state.selectedFactionId)
        assertEquals("A", state.renameFactionName)
        state.applySnapshot(emptyList(), "")
        // An empty snapshot leaves no faction selected.
        assertNull(state.selectedFactionIdOrNull())
    }

    @Test
    fun `relations are normalized and stored for the selected target`() {
        val state = NpcFactionEditorState(listOf(faction("a", "b" to "NEUTRAL"), faction("b")), "a")
        // " hostile " is trimmed and uppercased; with no target faction chosen, it is written to
        // the selected faction's default player relation.
        assertEquals("HOSTILE", state.setSelectedRelation(" hostile "))
        assertEquals("HOSTILE", state.factions.first().defaultPlayerRelation)

        state.selectFactionRelationTarget("b")
        assertEquals(NpcFactionEditorState.TARGET_FACTION, state.selectedRelationTargetKind)
        // "enemy" is not taken as given and comes back as NEUTRAL.
        assertEquals("NEUTRAL", state.setSelectedRelation("enemy"))
        assertEquals("FRIENDLY", state.setSelectedRelation("friendly"))
        // The relation to b is replaced in place, leaving a single entry rather than one per call.
        assertEquals(listOf(NpcFactionRelationOptionPayload("b", "FRIENDLY")), state.factions.first().relations)

        // A faction is never its own relation target.
        state.selectFactionRelationTarget("a")
        assertEquals("b", state.selectedRelationFactionId)
    }
}
