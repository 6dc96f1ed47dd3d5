/*
 * Drives the client through the host's keyboard handler and ticks to check that the workspace
 * screen holds the RTS camera while it is open. Each test opens the workspace with the key mapped
 * to "key.dbe_npc.open_pack_manager" and ticks until the camera request is answered. It then
 * closes the workspace by escape, by the same key again, or after a round trip through the
 * animation editor tab. Closing first sends a camera toggle, and the screen goes away only once
 * ticks have carried the answer back, so each assertion sits between ticks in a fixed order. All
 * three tests share one host started once for the class.
 */
package cn.velvatec.npc.integration.rts.client

import cn.velvatec.npc.client.gui.screen.animation_editor.AnimationEditorScreen
import cn.velvatec.ui.workspace.DbeWorkspaceScreen
import com.rtsbuilding.rtsbuilding.client.controller.ClientRtsController
import mchorse.bbs_mod.ui.framework.elements.IUIElement
import mchorse.bbs_mod.ui.framework.elements.UIElement
import mchorse.bbs_mod.ui.framework.elements.buttons.UIButton
import net.minecraft.client.Minecraft
import net.neoforged.api.distmarker.Dist
import net.neoforged.fml.loading.ModLoader
import net.neoforged.fml.loading.StandInServer
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.nio.file.Files

/** The workspace takes the RTS camera while open, and closing it waits for the camera's answer before leaving. */
class RtsMenuCameraTest {
    /**
     * One host serves every test in the class; it is started with true, as the tests that drive
     * client screens are, and its output goes into a buffer that is never read.
     */
    companion object {
        private lateinit var host: StandInServer

        @BeforeAll
        @JvmStatic
        fun start() {
            // The game directory property is set to a fresh temporary directory before the host
            // starts, so anything the mods write lands there.
            System.setProperty("dbe.gameDir", Files.createTempDirectory("dbe-rts").toString())
            host = StandInServer(true, PrintStream(ByteArrayOutputStream())).apply { start() }
        }

        @AfterAll
        @JvmStatic
        fun stop() = host.stop()
    }

    @Test
    fun `escape closes the workspace once the RTS camera is back off`() {
        val minecraft = Minecraft.getInstance()
        // The key code is read from the registered mapping rather than written as a number, so the
        // test follows whatever key that mapping is bound to.
        val key = ModLoader.start(Dist.CLIENT).keyMappings.first { it.name == "key.dbe_npc.open_pack_manager" }.key.value
        // In GLFW terms action 1 is a press and action 0 a release; together they make one
        // keystroke.
        minecraft.keyboardHandler.keyPress(0L, key, 0, 1, 0)
        minecraft.keyboardHandler.keyPress(0L, key, 0, 0, 0)
        // After one tick the workspace is the current screen; the cast fails the test if any other
        // screen is shown.
        host.tick()
        val screen = minecraft.screen as DbeWorkspaceScreen
        // Its menu tab asked for the RTS camera; the answer turns it on.
        host.tick()
        // After the second tick the camera is on, and the placement client records the menu as the
        // camera's owner.
        assertTrue(ClientRtsController.get().isEnabled)
        assertTrue(RtsNpcPlacementClient.isMenuCameraOwner())

        // 256 is the GLFW escape key, sent as a press only.
        minecraft.keyboardHandler.keyPress(0L, 256, 0, 1, 0)
        // The close toggle is sent; until its answer arrives the workspace stays.
        assertTrue(minecraft.screen === screen)
        // While the toggle's answer is outstanding, the workspace stays open and a close is marked
        // as pending.
        assertTrue(RtsNpcPlacementClient.isMenuCameraClosePending())
        // After three ticks the answer has arrived: the camera is off, nothing is pending and no
        // screen is shown.
        repeat(3) { host.tick() }
        assertFalse(ClientRtsController.get().isEnabled)
        assertFalse(RtsNpcPlacementClient.isMenuCameraClosePending())
        assertNull(minecraft.screen)
    }

    @Test
    fun `the workspace key pressed again closes the workspace`() {
        val minecraft = Minecraft.getInstance()
        val key = ModLoader.start(Dist.CLIENT).keyMappings.first { it.name == "key.dbe_npc.open_pack_manager" }.key.value
        // Press and release as one keystroke, so the same key can open the workspace and then
        // close it.
        fun press() {
            minecraft.keyboardHandler.keyPress(0L, key, 0, 1, 0)
            minecraft.keyboardHandler.keyPress(0L, key, 0, 0, 0)
        }
        press()
        repeat(2) { host.tick() }
        assertTrue(minecraft.screen is DbeWorkspaceScreen)
        assertTrue(ClientRtsController.get().isEnabled)

        press()
        repeat(3) { host.tick() }
        assertFalse(ClientRtsController.get().isEnabled)
        assertNull(minecraft.screen)
    }

    /**
     * Flattens a UI tree depth first, each element before its children; anything that is not a
     * UIElement contributes only itself.
     */
    private fun elements(element: IUIElement): List<IUIElement> =
        listOf(element) + ((element as? UIElement)?.children.orEmpty()).flatMap(::elements)

    @Test
    fun `the workspace keeps the RTS camera while its animation editor tab is open and after the return`() {
        val minecraft = Minecraft.getInstance()
        val key = ModLoader.start(Dist.CLIENT).keyMappings.first { it.name == "key.dbe_npc.open_pack_manager" }.key.value
        minecraft.keyboardHandler.keyPress(0L, key, 0, 1, 0)
        minecraft.keyboardHandler.keyPress(0L, key, 0, 0, 0)
        repeat(2) { host.tick() }
        val workspace = minecraft.screen as DbeWorkspaceScreen
        assertTrue(ClientRtsController.get().isEnabled)

        // The tab button is found by its label containing the translation key, and its callback is
        // run as a click would run it.
        elements(workspace.menu.main).filterIsInstance<UIButton>()
            .first { it.label.get().contains("workspace.tab.animation_editor") }.let { it.callback.accept(it) }
        repeat(3) { host.tick() }
        // Three ticks later the animation editor has replaced the workspace, and the camera is
        // still on.
        val editor = minecraft.screen as AnimationEditorScreen
        assertTrue(ClientRtsController.get().isEnabled)

        editor.onClose()
        repeat(2) { host.tick() }
        // Closing the editor returns to the very same workspace instance, checked by identity, and
        // the menu still owns the camera, so escape then closes everything as in the first test.
        assertTrue(minecraft.screen === workspace)
        assertTrue(ClientRtsController.get().isEnabled)
        assertTrue(RtsNpcPlacementClient.isMenuCameraOwner())
        minecraft.keyboardHandler.keyPress(0L, 256, 0, 1, 0)
        repeat(3) { host.tick() }
        assertNull(minecraft.screen)
    }
}
