/*
 * Drives the state tree editor through a running host, one step after another. A console command
 * opens the editor screen, A then Ctrl+S add a state and save it, and the server's authoring store
 * must then hold one more node. O then opens that state's blueprint screen, and Escape must return
 * to the same editor with a draft pending under the blueprint's state tree reference.
 * Screen.controlDown is a static flag, so each key step sets it first and the teardown clears it.
 */
package cn.velvatec.npc.client.gui.screen

import cn.velvatec.blueprint.client.MgmcBlueprintEditorSession
import cn.velvatec.state_tree.authoring.StateTreeAuthoringService
import ltd.opens.mg.mc.client.gui.screens.BlueprintScreen
import net.minecraft.client.Minecraft
import net.minecraft.client.gui.screens.Screen
import net.neoforged.fml.loading.StandInServer
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.lwjgl.glfw.GLFW
import java.io.ByteArrayOutputStream
import java.io.PrintStream

class StateTreeEditorScreenTest {
    /**
     * Console output goes to a discarded in-memory stream; the host is built with each test
     * instance but started only inside the test.
     */
    private val host = StandInServer(true, PrintStream(ByteArrayOutputStream()))

    @AfterEach
    fun stop() {
        // The flag is static, so left true it would make keys in later tests read as Ctrl chords.
        Screen.controlDown = false
        host.stop()
    }

    @Test
    fun `the state tree editor opens from its command, Ctrl+S saves the added state on the server and O opens its blueprint`() {
        host.start()
        // The nanoTime suffix gives each run a tree id no earlier run has saved, so the node count
        // starts from a fresh tree.
        val treeId = "dbe_npc:screens_test/editor_${System.nanoTime()}"
        host.perform("state_tree editor $treeId")
        // The command's screen reaches the client only after a tick.
        host.tick()
        val editor = Minecraft.getInstance().screen as StateTreeEditorScreen
        // The server files the tree under its normalized id.
        assertTrue(editor.treeId.endsWith(treeId.substringAfter(':')), editor.treeId)
        // The baseline is read from the server's store, not from the editor, so the later count
        // proves the save arrived.
        val nodesBefore = StateTreeAuthoringService.open(editor.treeId).document.nodes.size

        editor.keyPressed(GLFW.GLFW_KEY_A, 0, 0)
        Screen.controlDown = true
        editor.keyPressed(GLFW.GLFW_KEY_S, 0, GLFW.GLFW_MOD_CONTROL)
        // This tick carries the save to the server before the store is read again.
        host.tick()

        assertEquals(nodesBefore + 1, StateTreeAuthoringService.open(editor.treeId).document.nodes.size)

        // O opens the added state's blueprint through the server; leaving it hands its draft back to this editor.
        Screen.controlDown = false
        editor.keyPressed(GLFW.GLFW_KEY_O, 0, 0)
        host.tick()
        val blueprint = Minecraft.getInstance().screen as BlueprintScreen
        // The !! operators fail the test at once if the blueprint has no editor session or no
        // state_tree_ref in its metadata.
        val ref = MgmcBlueprintEditorSession.get(blueprint.blueprintName())!!.metadata["state_tree_ref"]!!
        blueprint.keyPressed(GLFW.GLFW_KEY_ESCAPE, 0, 0)
        assertSame(editor, Minecraft.getInstance().screen)
        assertNotNull(editor.pendingBlueprintDraft(ref))
    }
}
