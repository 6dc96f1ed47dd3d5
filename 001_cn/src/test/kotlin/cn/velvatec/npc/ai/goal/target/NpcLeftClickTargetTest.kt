package cn.velvatec.npc.ai.goal.target

import cn.velvatec.npc.entity.spawn.BlankNpcSpawnService
import net.minecraft.client.Minecraft
import net.neoforged.fml.loading.StandInServer
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.nio.file.Files

/** A left click on the NPC under the player's crosshair reaches the server, and the NPC takes the player as its target. */
class NpcLeftClickTargetTest {
    companion object {
        private lateinit var host: StandInServer

        @BeforeAll
        @JvmStatic
        fun start() {
            // A fresh game directory for each run, set before the host starts.
            System.setProperty("dbe.gameDir", Files.createTempDirectory("dbe-left-click").toString())
            // The host's console output goes into a buffer that is never read.
            host = StandInServer(true, PrintStream(ByteArrayOutputStream())).apply { start() }
        }

        @AfterAll
        @JvmStatic
        fun stop() = host.stop()
    }

    @Test
    fun `a left click on the NPC under the crosshair makes it target the player`() {
        val level = host.player.serverLevel()
        val npc = BlankNpcSpawnService.create(level)!!
        // Two blocks ahead of the player, who faces south (+z).
        npc.moveTo(host.player.x, host.player.y, host.player.z + 2.0, 180f, 0f)
        level.addFreshEntity(npc)
        val minecraft = Minecraft.getInstance()
        // One tick lets the client pick the entity under its crosshair.
        host.tick()
        assertSame(npc, minecraft.crosshairPickEntity)

        // Left button (0) pressed (action 1), then released (action 0).
        minecraft.mouseHandler.onPress(0L, 0, 1, 0)
        minecraft.mouseHandler.onPress(0L, 0, 0, 0)
        // Three ticks leave time for the attack to reach the server and for the NPC's targeting to
        // run.
        repeat(3) { host.tick() }
        assertSame(host.player, npc.target)
    }
}
