package cn.velvatec.npc.integration.rts.client

import cn.velvatec.ui.workspace.DbeWorkspaceScreen
import com.rtsbuilding.rtsbuilding.client.controller.ClientRtsController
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
    companion object {
        private lateinit var host: StandInServer

        @BeforeAll
        @JvmStatic
        fun start() {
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
        val key = ModLoader.start(Dist.CLIENT).keyMappings.first { it.name == "key.dbe_npc.open_pack_manager" }.key.value
        minecraft.keyboardHandler.keyPress(0L, key, 0, 1, 0)
        minecraft.keyboardHandler.keyPress(0L, key, 0, 0, 0)
        host.tick()
        val screen = minecraft.screen as DbeWorkspaceScreen
        // Its menu tab asked for the RTS camera; the answer turns it on.
        host.tick()
        assertTrue(ClientRtsController.get().isEnabled)
        assertTrue(RtsNpcPlacementClient.isMenuCameraOwner())

        minecraft.keyboardHandler.keyPress(0L, 256, 0, 1, 0)
        // The close toggle is sent; until its answer arrives the workspace stays.
        assertTrue(minecraft.screen === screen)
        assertTrue(RtsNpcPlacementClient.isMenuCameraClosePending())
        repeat(3) { host.tick() }
        assertFalse(ClientRtsController.get().isEnabled)
        assertFalse(RtsNpcPlacementClient.isMenuCameraClosePending())
        assertNull(minecraft.screen)
    }
}
