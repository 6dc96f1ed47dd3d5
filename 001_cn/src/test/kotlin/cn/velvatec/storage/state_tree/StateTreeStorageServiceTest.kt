/*
 * Exercises StateTreeStorageService against a temporary game folder. Before each test, the
 * dbe.gameDir system property is pointed at that test's own TempDir. The tests write a tree's
 * sidecar JSON and runtime SCXML and find it again by id. They also move a generated blueprint to
 * a new ref and clear generated blueprints of trees that have no files. Both generated-blueprint
 * tests build their refs with generatedRef, passing a lambda that returns its argument unchanged.
 */
package cn.velvatec.storage.state_tree

import cn.velvatec.state_tree.authoring.StateTreeEditorElementKind
import com.google.gson.JsonParser
import net.minecraft.resources.ResourceLocation
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Path

class StateTreeStorageServiceTest {
    @TempDir
    lateinit var gameDir: Path

    /**
     * The tree id shared by the first two tests.
     */
    private val treeId = ResourceLocation.fromNamespaceAndPath("dbe_npc", "state_trees/guard")

    @BeforeEach
    fun useGameDir() {
        System.setProperty("dbe.gameDir", gameDir.toString())
    }

    @Test
    fun `a state tree is saved, listed and read back`() {
        // Both parts are written here, and read returns them together as one StateTreeContent,
        // which is compared by value.
        StateTreeStorageService.writeSidecar(treeId, "{\"nodes\":[]}")
        StateTreeStorageService.writeRuntimeScxml(treeId, "<scxml/>")

        assertTrue(StateTreeStorageService.exists(treeId))
        // The listed ids are the failure message, so a miss shows what was found.
        assertTrue(treeId.toString() in StateTreeStorageService.listTreeIds(), StateTreeStorageService.listTreeIds().toString())
        assertEquals(StateTreeStorageService.StateTreeContent("{\"nodes\":[]}", "<scxml/>"), StateTreeStorageService.read(treeId))
    }

    @Test
    fun `a generated blueprint moves to its new ref and takes the display name as title`() {
        val oldRef = StateTreeStorageService.generatedRef(treeId, StateTreeEditorElementKind.STATE, "idle") { it }.toString()
        val newRef = StateTreeStorageService.generatedRef(treeId, StateTreeEditorElementKind.STATE, "rest") { it }.toString()
        // writeGenerated reports success as a Boolean rather than throwing.
        assertTrue(StateTreeStorageService.writeGenerated(oldRef, "{\"metadata\":{}}"))

        // The move gets both the old names and the old refs. Afterwards the old ref reads as null.
        // The new file's metadata, which started as an empty object, has gained a title from the
        // display name and a state_tree_ref holding the new ref.
        StateTreeStorageService.moveGenerated(
            oldNames = listOf("idle"),
            newName = "rest",
            newRef = newRef,
            elementKind = StateTreeEditorElementKind.STATE,
            elementId = "rest",
            displayName = "Rest",
            oldRefs = listOf(oldRef)
        )

        assertNull(StateTreeStorageService.readGenerated(oldRef))
        val metadata = JsonParser.parseString(StateTreeStorageService.readGenerated(newRef)).asJsonObject.getAsJsonObject("metadata")
        assertEquals("Rest", metadata.get("title").asString)
        assertEquals(newRef, metadata.get("state_tree_ref").asString)
    }

    @Test
    fun `package clean-up deletes only the blueprints of trees whose files are gone`() {
        // Two trees in the same folder. Only alive gets a sidecar, so gone ends up with a
        // blueprint but no tree files.
        val alive = ResourceLocation.fromNamespaceAndPath("dbe_npc", "state_trees/guards/alive")
        val gone = ResourceLocation.fromNamespaceAndPath("dbe_npc", "state_trees/guards/gone")
        StateTreeStorageService.writeSidecar(alive, "{}")
        val aliveRef = StateTreeStorageService.generatedRef(alive, StateTreeEditorElementKind.STATE, "idle") { it }.toString()
        val goneRef = StateTreeStorageService.generatedRef(gone, StateTreeEditorElementKind.STATE, "idle") { it }.toString()
        assertTrue(StateTreeStorageService.writeGenerated(aliveRef, "{}"))
        assertTrue(StateTreeStorageService.writeGenerated(goneRef, "{}"))

        // The call names alive, yet the checks below show it removes the blueprint of its sibling
        // gone while alive's still reads back as {}. The call returns true here.
        assertTrue(StateTreeStorageService.deletePackageOrphanGenerated(alive))

        assertEquals("{}", StateTreeStorageService.readGenerated(aliveRef))
        assertNull(StateTreeStorageService.readGenerated(goneRef))
    }
}
