package cn.velvatec.npc.compat.shouldersurfing

import cn.velvatec.npc.camera.CameraControlService
import cn.velvatec.npc.client.camera.CameraController
import cn.velvatec.npc.entity.spawn.BlankNpcSpawnService
import net.minecraft.client.CameraType
import net.minecraft.client.Minecraft
import net.minecraft.world.phys.Vec3
import net.neoforged.fml.loading.StandInServer
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.nio.file.Files

/** With Shoulder Surfing installed, a lock's shoulder view is placed and turned by the mod's lock plugin. */
class ShoulderSurfingLockJobTest {
    companion object {
        private lateinit var host: StandInServer

        @BeforeAll
        @JvmStatic
        fun start() {
            // Each test class gets its own empty game directory, so nothing saved by earlier runs
            // or other classes is read back.
            System.setProperty("dbe.gameDir", Files.createTempDirectory("dbe-shoulder").toString())
            // Turns on the Shoulder Surfing path, so the lock's shoulder view comes from the mod's
            // lock plugin.
            System.setProperty("dbe.shoulderSurfing", "true")
            // True starts the host with a client, which this test needs for the camera. Host
            // output goes to a buffer that is never read.
            host = StandInServer(true, PrintStream(ByteArrayOutputStream())).apply { start() }
        }

        @AfterAll
        @JvmStatic
        fun stop() = host.stop()
    }

    /** Where the camera sits from the player's eyes, in its own frame: (left, up, back). */
    private fun cameraOffset(): Vec3 {
        val minecraft = Minecraft.getInstance()
        val camera = minecraft.gameRenderer.mainCamera
        // The offset from the eyes is projected onto the camera's own axes. Back is the negated
        // look axis, so a camera 4 blocks behind the eyes gives z = 4.
        val d = camera.position.subtract(minecraft.player!!.getEyePosition(1f))
        return Vec3(d.dot(Vec3(camera.leftVector)), d.dot(Vec3(camera.upVector)), -d.dot(Vec3(camera.lookVector)))
    }

    @Test
    fun `a lock sets the shoulder view off by the lock's offset at once, turns it to the target, and holds the perspective key`() {
        val minecraft = Minecraft.getInstance()
        val level = host.player.serverLevel()
        val npc = BlankNpcSpawnService.create(level)!!
        npc.moveTo(host.player.x + 2.5, host.player.y, host.player.z, 0f, 0f)
        level.addFreshEntity(npc)
        CameraControlService.lockTarget(host.player, npc, 16.0)
        repeat(3) { host.tick() }
        // The config's offset eases out of first person over eight ticks; the plugin's is the lock's distance already.
        assertTrue(CameraController.isShoulderPerspectiveTransitionActive())
        assertEquals(CameraController.lockCameraOffset().z, cameraOffset().z, 0.05)

        // Forty more ticks are well past the eight-tick ease, so the whole offset must now match
        // the lock, not only the back distance.
        repeat(40) { host.tick() }
        val offset = CameraController.lockCameraOffset()
        assertEquals(0.0, cameraOffset().distanceTo(offset), 0.05, "camera ${cameraOffset()}, lock $offset")
        val camera = minecraft.gameRenderer.mainCamera
        // The lock aims at 0.7 of the NPC's height. A dot product above 0.999 means the look axis
        // is within about 2.6 degrees of that point.
        val toTarget = npc.position().add(0.0, npc.bbHeight * 0.7, 0.0).subtract(camera.position).normalize()
        assertTrue(toTarget.dot(Vec3(camera.lookVector)) > 0.999, "the camera looks at the target")

        // The perspective key does not leave the shoulder view while the lock holds it.
        minecraft.keyboardHandler.keyPress(0L, 294, 0, 1, 0)
        minecraft.keyboardHandler.keyPress(0L, 294, 0, 0, 0)
        host.tick()
        assertEquals(CameraType.THIRD_PERSON_BACK, minecraft.options.cameraType)
        assertEquals(0.0, cameraOffset().distanceTo(offset), 0.05)
    }
}
