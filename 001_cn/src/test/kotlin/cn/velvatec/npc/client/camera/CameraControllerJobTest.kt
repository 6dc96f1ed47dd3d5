package cn.velvatec.npc.client.camera

import cn.velvatec.npc.camera.CameraControlService
import cn.velvatec.npc.entity.spawn.BlankNpcSpawnService
import com.google.gson.JsonParser
import ltd.opens.mg.mc.core.blueprint.engine.BlueprintEngine
import ltd.opens.mg.mc.core.blueprint.engine.NodeContext
import net.minecraft.client.CameraType
import net.minecraft.client.Minecraft
import net.neoforged.fml.loading.StandInServer
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.nio.file.Files

/** The server's camera state reaches the client's camera controller: the shoulder view and an action's facing lock. */
class CameraControllerJobTest {
    companion object {
        private lateinit var host: StandInServer

        @BeforeAll
        @JvmStatic
        fun start() {
            // Set before the host starts, so a fresh temporary directory is already in place when
            // it does.
            System.setProperty("dbe.gameDir", Files.createTempDirectory("dbe-camera").toString())
            // Host output goes to an in-memory buffer rather than the console.
            host = StandInServer(true, PrintStream(ByteArrayOutputStream())).apply { start() }
        }

        @AfterAll
        @JvmStatic
        fun stop() = host.stop()
    }

    private fun shoulderView(enabled: Boolean) {
        // There are two nodes: the start node's exec output runs the view node, whose enabled
        // input is spliced in as a bare JSON true or false.
        val blueprint = JsonParser.parseString(
            """{"execution": [
                 {"id": "start", "type": "test:start", "outputs": {"exec": [{"nodeId": "view"}]}},
                 {"id": "view", "type": "dbe_npc:switch_shoulder_view", "inputs": {"enabled": $enabled}}]}""",
        ).asJsonObject
        val level = host.player.level()
        // Execution begins at the test:start node, with the host's player as the trigger entity.
        BlueprintEngine.executeWithReturn(level, blueprint, "test:start", NodeContext.Builder(level).triggerEntity(host.player))
    }

    @Test
    fun `the shoulder view node moves the camera into shoulder view and out over eight ticks`() {
        shoulderView(true)
        host.tick()
        assertTrue(CameraController.isShoulderPerspectiveNodeControlled())
        assertTrue(CameraController.isShoulderPerspectiveTransitionActive())
        repeat(8) { host.tick() }
        assertFalse(CameraController.isShoulderPerspectiveTransitionActive())

        shoulderView(false)
        host.tick()
        assertFalse(CameraController.isShoulderPerspectiveNodeControlled())
        // Leaving drops node control at once but still plays a transition back out.
        assertTrue(CameraController.isShoulderPerspectiveTransitionActive())
        repeat(8) { host.tick() }
        assertFalse(CameraController.isShoulderPerspectiveTransitionActive())
    }

    @Test
    fun `an action's facing lock turns the local player's body 24 degrees a tick, then holds it`() {
        val local = Minecraft.getInstance().player!!
        val start = local.yBodyRot
        CameraControlService.lockActionFacing(host.player, start + 90f)
        host.tick()
        // At 24 degrees a tick, three ticks reach 72, so 90 falls within the fourth; after six
        // ticks the body must read exactly 90, held there rather than overshot.
        assertEquals(start + 24f, local.yBodyRot, 1.0e-3f)
        repeat(5) { host.tick() }
        assertEquals(start + 90f, local.yBodyRot, 1.0e-3f)
        CameraControlService.unlockActionFacing(host.player)
        host.tick()
        // The client's cached state is looked up by the local entity id, and one tick after the
        // unlock its flag reads false.
        assertFalse(CameraControlService.cachedState(local.id)!!.actionFacingLocked)
    }

    @Test
    fun `a locked target far away pulls the third-person camera back to the lock's distance`() {
        val minecraft = Minecraft.getInstance()
        val level = host.player.serverLevel()
        val npc = BlankNpcSpawnService.create(level)!!
        npc.moveTo(host.player.x + 12.0, host.player.y, host.player.z, 0f, 0f)
        level.addFreshEntity(npc)
        minecraft.options.cameraType = CameraType.THIRD_PERSON_BACK
        try {
            CameraControlService.lockTarget(host.player, npc, 16.0)
            repeat(40) { host.tick() }
            val local = minecraft.player!!
            val eye = local.position().add(0.0, local.eyeHeight.toDouble(), 0.0)
            val expected = targetLockCameraDistance(local.distanceTo(npc).toDouble())
            // At 12 blocks the lock distance must differ from the vanilla camera's, or this check
            // could pass without the lock doing anything.
            assertTrue(expected > 5.0, "the vanilla camera stands 4 blocks back")
            assertEquals(expected, minecraft.gameRenderer.mainCamera.position.distanceTo(eye), 0.2)
        } finally {
            CameraControlService.unlockTarget(host.player)
            minecraft.options.cameraType = CameraType.FIRST_PERSON
            npc.discard()
        }
    }
}
