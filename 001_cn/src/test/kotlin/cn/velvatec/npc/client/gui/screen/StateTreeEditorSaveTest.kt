/*
 * Checks that a state tree save marks as saved only what it sent. A state added while the save is
 * on its way stays unsaved after the answer and goes out with the next save. The editor is opened
 * by a command on a tree id made unique by the clock, and the server document's node count is the
 * measure.
 */
package cn.velvatec.npc.client.gui.screen

import cn.velvatec.state_tree.authoring.StateTreeAuthoringService
import net.minecraft.client.Minecraft
import net.minecraft.client.gui.screens.Screen
import net.neoforged.fml.loading.StandInServer
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Test
import org.lwjgl.glfw.GLFW
import java.io.ByteArrayOutputStream
import java.io.PrintStream

class StateTreeEditorSaveTest {
    private val host = StandInServer(true, PrintStream(ByteArrayOutputStream()))

    @AfterEach
    fun stop() {
        // Cleared again after each test in case a test stopped with it still set.
        Screen.controlDown = false
        host.stop()
    }

    private fun save(editor: StateTreeEditorScreen) {
        // The static flag is set as well as the control modifier, and cleared right after, so the
        // press is seen as Ctrl+S without leaking into later input.
        Screen.controlDown = true
        editor.keyPressed(GLFW.GLFW_KEY_S, 0, GLFW.GLFW_MOD_CONTROL)
        Screen.controlDown = false
    }

    @Test
    fun `a state added while a save is in flight stays unsaved when the answer arrives and goes with the next save`() {
        host.start()
        host.perform("state_tree editor dbe_npc:screens_test/save_${System.nanoTime()}")
        host.tick()
        val editor = Minecraft.getInstance().screen as StateTreeEditorScreen
        val nodesBefore = StateTreeAuthoringService.open(editor.treeId).document.nodes.size

        editor.keyPressed(GLFW.GLFW_KEY_A, 0, 0)
        save(editor)
        editor.keyPressed(GLFW.GLFW_KEY_A, 0, 0)
        host.tick()
        assertEquals(nodesBefore + 1, StateTreeAuthoringService.open(editor.treeId).document.nodes.size)

        // Escape asks about the unsaved state instead of leaving.
        editor.onClose()
        assertSame(editor, Minecraft.getInstance().screen)
        editor.onClose()
        save(editor)
        host.tick()
        assertEquals(nodesBefore + 2, StateTreeAuthoringService.open(editor.treeId).document.nodes.size)
    }
}
