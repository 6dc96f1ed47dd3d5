package cn.velvatec.ui

import cn.velvatec.ui.workspace.DbeWorkspaceScreen
import net.minecraft.client.Minecraft
import net.neoforged.api.distmarker.Dist
import net.neoforged.fml.loading.ModLoader
import net.neoforged.fml.loading.StandInServer
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.io.ByteArrayOutputStream
import java.io.PrintStream

class DbeWorkspaceUiClientTest {
    private val host = StandInServer(true, PrintStream(ByteArrayOutputStream()))

    @AfterEach
    fun stop() = host.stop()

    @Test
    fun `the workspace key opens the workspace`() {
        host.start()
        val key = ModLoader.start(Dist.CLIENT).keyMappings.first { it.name == "key.dbe_npc.open_pack_manager" }

        key.setDown(true)
        host.tick()

        assertTrue(Minecraft.getInstance().screen is DbeWorkspaceScreen)
    }
}
