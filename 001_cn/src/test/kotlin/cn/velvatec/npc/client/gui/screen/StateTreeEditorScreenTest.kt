package cn.velvatec.npc.client.gui.screen

import cn.velvatec.state_tree.authoring.StateTreeAuthoringService
import net.minecraft.client.Minecraft
import net.minecraft.client.gui.screens.Screen
import net.neoforged.fml.loading.StandInServer
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.lwjgl.glfw.GLFW
import java.io.ByteArrayOutputStream
import java.io.PrintStream

class StateTreeEditorScreenTest {
    private val host = StandInServer(true, PrintStream(ByteArrayOutputStream()))

    @AfterEach
    fun stop() {
        Screen.controlDown = false
        host.stop()
    }

    @Test
    fun `the state tree editor opens from its command and Ctrl+S saves the added state on the server`() {
        host.start()
        val treeId = "dbe_npc:screens_test/editor_${System.nanoTime()}"
        host.perform("state_tree editor $treeId")
        host.tick()
        val editor = Minecraft.getInstance().screen as StateTreeEditorScreen
        // The server files the tree under its normalized id.
        assertTrue(editor.treeId.endsWith(treeId.substringAfter(':')), editor.treeId)
        val nodesBefore = StateTreeAuthoringService.open(editor.treeId).document.nodes.size

        editor.keyPressed(GLFW.GLFW_KEY_A, 0, 0)
        Screen.controlDown = true
        editor.keyPressed(GLFW.GLFW_KEY_S, 0, GLFW.GLFW_MOD_CONTROL)
        host.tick()

        assertEquals(nodesBefore + 1, StateTreeAuthoringService.open(editor.treeId).document.nodes.size)
    }
}
