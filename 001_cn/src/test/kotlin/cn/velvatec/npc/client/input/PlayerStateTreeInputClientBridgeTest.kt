/*
 * Feeds raw key and mouse button events through the client's keyboard and mouse handlers. After a
 * tick, it asks the server's state tree input runtime whether the matching input key is active for
 * the host player. One host, started once in a fresh temporary game directory, serves every test
 * in the class, so each test must leave keys released and the screen closed.
 */
package cn.velvatec.npc.client.input

import cn.velvatec.state_tree.runtime.StateTreeInputRuntime
import net.minecraft.client.Minecraft
import net.minecraft.client.gui.screens.Screen
import net.minecraft.network.chat.Component
import net.neoforged.fml.loading.StandInServer
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.nio.file.Files

/** The player's key and mouse button presses and releases reach the server's state trees as input key events. */
class PlayerStateTreeInputClientBridgeTest {
    companion object {
        private lateinit var host: StandInServer

        @BeforeAll
        @JvmStatic
        fun start() {
            // The property is set before the host starts, so anything read during startup sees the
            // temporary directory.
            System.setProperty("dbe.gameDir", Files.createTempDirectory("dbe-input").toString())
            host = StandInServer(true, PrintStream(ByteArrayOutputStream())).apply { start() }
        }

        @AfterAll
        @JvmStatic
        fun stop() = host.stop()
    }

    private fun key(code: Int, action: Int) {
        // Arguments follow GLFW's key callback: window handle, key, scancode, action (1 press, 0
        // release), modifiers.
        Minecraft.getInstance().keyboardHandler.keyPress(0L, code, 0, action, 0)
        // The tick carries the event to the server before any query.
        host.tick()
    }

    @Test
    fun `a held key is held on the server, a screen stops presses but lets the release through`() {
        // The lambda queries the runtime afresh on each call.
        val held = { StateTreeInputRuntime.isActive(host.player.uuid, "input.key.down.Keyboard.F") }
        key(70, 1)
        assertTrue(held())
        key(70, 0)
        assertFalse(held())

        Minecraft.getInstance().setScreen(object : Screen(Component.literal("open")) {})
        key(70, 1)
        // While a screen is open, the press must not reach the server.
        assertFalse(held())
        Minecraft.getInstance().setScreen(null)
        key(70, 1)
        Minecraft.getInstance().setScreen(object : Screen(Component.literal("open")) {})
        key(70, 0)
        // The key went down with no screen open, so its release must still pass through the
        // now-open screen, or the server would keep it held.
        assertFalse(held(), "a key held when a screen opens is released on the server")
        Minecraft.getInstance().setScreen(null)
    }

    @Test
    fun `a mouse button is held on the server by its name`() {
        val mouse = Minecraft.getInstance().mouseHandler
        // Button 0 with action 1 is a press; the server names it Mouse.Left.
        mouse.onPress(0L, 0, 1, 0)
        host.tick()
        assertTrue(StateTreeInputRuntime.isActive(host.player.uuid, "input.key.down.Mouse.Left"))
        mouse.onPress(0L, 0, 0, 0)
        host.tick()
        assertFalse(StateTreeInputRuntime.isActive(host.player.uuid, "input.key.down.Mouse.Left"))
    }
}
