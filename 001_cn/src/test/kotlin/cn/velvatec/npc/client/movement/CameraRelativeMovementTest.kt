package cn.velvatec.npc.client.movement

import cn.velvatec.npc.camera.PlayerTargetLockControl
import cn.velvatec.npc.entity.spawn.BlankNpcSpawnService
import net.minecraft.client.Minecraft
import net.minecraft.util.Mth
import net.neoforged.fml.loading.StandInServer
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.nio.file.Files
import kotlin.math.cos
import kotlin.math.sin

/** While locked on, the client turns the held movement keys from the camera's frame into the player's own. */
class CameraRelativeMovementTest {
    companion object {
        private lateinit var host: StandInServer

        @BeforeAll
        @JvmStatic
        fun start() {
            System.setProperty("dbe.gameDir", Files.createTempDirectory("dbe-movement").toString())
            host = StandInServer(true, PrintStream(ByteArrayOutputStream())).apply { start() }
        }

        @AfterAll
        @JvmStatic
        fun stop() = host.stop()
    }

    /** Holds W for one tick with the player's body turned to [playerYaw] and returns the step it made (x, z). */
    private fun stepForward(playerYaw: Float): Pair<Double, Double> {
        val minecraft = Minecraft.getInstance()
        val player = minecraft.player!!
        player.yRot = playerYaw
        val x = player.x
        val z = player.z
        // GLFW key 87 is W, held for exactly one tick.
        minecraft.keyboardHandler.keyPress(0L, 87, 0, 1, 0)
        host.tick()
        minecraft.keyboardHandler.keyPress(0L, 87, 0, 0, 0)
        return (player.x - x) to (player.z - z)
    }

    @Test
    fun `forward goes where the camera looks while locked, where the body faces otherwise`() {
        val minecraft = Minecraft.getInstance()
        val player = minecraft.player!!
        // Unlocked: forward follows the body's yaw 0, that is +z.
        val free = stepForward(0f)
        // Body yaw 0 faces +z, so the step is all +z with no x. The 0.005 bound rules out standing
        // still.
        assertTrue(free.second > 0.005 && abs(free.first) < 1.0e-6, free.toString())
        assertEquals(0f, player.input.leftImpulse)

        val level = host.player.serverLevel()
        val npc = BlankNpcSpawnService.create(level)!!
        npc.moveTo(host.player.x + 8.0, host.player.y, host.player.z, 0f, 0f)
        level.addFreshEntity(npc)
        // 40 ticks give the camera time to finish turning toward the NPC 8 blocks east.
        PlayerTargetLockControl.lockNearest(host.player, 16.0)
        repeat(40) { host.tick() }
        val cameraYaw = minecraft.gameRenderer.mainCamera.yRot
        // The camera looks toward the NPC in the east (yaw near -90); the body is turned to face south.
        val step = stepForward(0f)
        val input = player.input
        // W is forward in the camera's frame. Turned by the camera's yaw against the body's 0, it
        // becomes left = -sin(yaw) and forward = cos(yaw). With yaw -90 that is left 1 and forward
        // 0: a full strafe left, which for a body facing south is east.
        val expectedLeft = -sin(Math.toRadians(cameraYaw.toDouble()))
        assertEquals(expectedLeft, input.leftImpulse.toDouble(), 1.0e-3)
        assertEquals(cos(Math.toRadians(cameraYaw.toDouble())), input.forwardImpulse.toDouble(), 1.0e-3)
        // The step goes along the camera's forward (east), not the body's.
        val stepYaw = (Math.toDegrees(kotlin.math.atan2(step.second, step.first)) - 90.0).toFloat()
        assertTrue(abs(Mth.degreesDifference(stepYaw, cameraYaw)) < 1f, "step $step, camera yaw $cameraYaw")
    }

    private fun abs(v: Double) = kotlin.math.abs(v)
    private fun abs(v: Float) = kotlin.math.abs(v)
}
