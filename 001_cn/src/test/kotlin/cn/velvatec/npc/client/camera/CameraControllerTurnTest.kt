/*
 * Checks mouse look on the client against camera locks set from the server. One host is shared by
 * the class. The test runs in order: free, then direction-locked, then target-locked, then reset,
 * with a host tick after each change so the client sees it.
 */
package cn.velvatec.npc.client.camera

import cn.velvatec.npc.camera.CameraControlService
import cn.velvatec.npc.entity.spawn.BlankNpcSpawnService
import net.minecraft.client.Minecraft
import net.neoforged.fml.loading.StandInServer
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.nio.file.Files

/** Mouse look as the player's client sees it: the mouse turns the player unless a lock owns the camera. */
class CameraControllerTurnTest {
    companion object {
        private lateinit var host: StandInServer

        @BeforeAll
        @JvmStatic
        fun start() {
            System.setProperty("dbe.gameDir", Files.createTempDirectory("dbe-turn").toString())
            host = StandInServer(true, PrintStream(ByteArrayOutputStream())).apply { start() }
        }

        @AfterAll
        @JvmStatic
        fun stop() = host.stop()
    }

    /** Moves the mouse by (dx, dy) and checks how far the local player's yaw and pitch turned. */
    private fun assertMouseTurns(dx: Double, dy: Double, yawTurn: Float, pitchTurn: Float) {
        val minecraft = Minecraft.getInstance()
        val player = minecraft.player!!
        val (yaw, pitch) = player.yRot to player.xRot
        // The move is fed as the handler's current position plus the offset, so dx and dy are the
        // movement itself. Only the change in yaw and pitch is compared, so the angles a lock sets
        // do not matter.
        minecraft.mouseHandler.onMove(0L, minecraft.mouseHandler.xpos() + dx, minecraft.mouseHandler.ypos() + dy)
        assertEquals(yawTurn, player.yRot - yaw, 0.001f)
        assertEquals(pitchTurn, player.xRot - pitch, 0.001f)
    }

    @Test
    fun `the mouse turns the free player, not while a direction or target lock owns the camera`() {
        // Both axes share one scale: 15 / 100 and 6 / 40 each come to 0.15 degrees per unit of
        // movement.
        assertMouseTurns(100.0, 40.0, 15f, 6f)

        CameraControlService.lockDirection(host.player, 90f, 10f)
        host.tick()
        assertMouseTurns(100.0, 40.0, 0f, 0f)

        val npc = BlankNpcSpawnService.create(host.player.serverLevel())!!
        npc.moveTo(host.player.x + 5.0, host.player.y, host.player.z, 0f, 0f)
        host.player.serverLevel().addFreshEntity(npc)
        CameraControlService.lockTarget(host.player, npc, 16.0)
        host.tick()
        assertMouseTurns(-100.0, -40.0, 0f, 0f)

        // After the reset neither lock holds, and the reversed move turns by the negated amounts.
        CameraControlService.reset(host.player)
        host.tick()
        assertMouseTurns(-100.0, -40.0, -15f, -6f)
    }
}
