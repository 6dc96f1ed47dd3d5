/*
 * Plays lock-on across server and client. NPCs are spawned near the host player, and a two-node
 * blueprint whose lock node targets the nearest living entity within radius 16 is run from its
 * start node. The client camera is then watched over ticks: its yaw turns gradually to the target,
 * tracks it when it moves, switches targets on Tab and drops the lock once the target leaves the
 * range. npcAt spawns an NPC at an offset from the player, and yawOff measures how far the camera
 * yaw is from facing an entity. The steps build on the lock each one leaves, so their order
 * matters.
 */
package cn.velvatec.npc.client.lockon

import cn.velvatec.npc.client.camera.CameraController
import cn.velvatec.npc.entity.BlankNpcEntity
import cn.velvatec.npc.entity.spawn.BlankNpcSpawnService
import com.google.gson.JsonParser
import ltd.opens.mg.mc.core.blueprint.engine.BlueprintEngine
import ltd.opens.mg.mc.core.blueprint.engine.NodeContext
import net.minecraft.client.Minecraft
import net.minecraft.util.Mth
import net.minecraft.world.entity.Entity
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
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.atan2

/** Lock-on as the player's client sees it: the server's lock node turns the view, Tab switches, leaving the range releases. */
class LockOnJobTest {
    companion object {
        private lateinit var host: StandInServer

        @BeforeAll
        @JvmStatic
        fun start() {
            System.setProperty("dbe.gameDir", Files.createTempDirectory("dbe-lockon").toString())
            host = StandInServer(true, PrintStream(ByteArrayOutputStream())).apply { start() }
        }

        @AfterAll
        @JvmStatic
        fun stop() = host.stop()
    }

    /**
     * Creates the NPC with the spawn service (the !! fails the test if none is made), places it at
     * the player's height offset by dx and dz with zero rotation, then adds it to the level.
     */
    private fun npcAt(dx: Double, dz: Double): BlankNpcEntity {
        val level = host.player.serverLevel()
        val npc = BlankNpcSpawnService.create(level)!!
        npc.moveTo(host.player.x + dx, host.player.y, host.player.z + dz, 0f, 0f)
        level.addFreshEntity(npc)
        return npc
    }

    /** How many degrees the camera's yaw is away from facing the entity. */
    private fun yawOff(entity: Entity): Float {
        val camera = Minecraft.getInstance().gameRenderer.mainCamera
        val d = entity.position().subtract(camera.position)
        // atan2(z, x) in degrees minus 90 turns a direction into Minecraft yaw, where 0 faces +z.
        // For an entity at dx 5, dz 0, atan2 gives 0, so yaw is -90 (east). degreesDifference
        // wraps to within 180 degrees, and abs makes the result 0 to 180.
        return abs(Mth.degreesDifference(camera.yRot, (atan2(d.z, d.x) * 180.0 / PI).toFloat() - 90f))
    }

    @Test
    fun `the lock node turns the view to the nearest NPC and keeps it there, Tab switches to the right, leaving the range releases`() {
        val minecraft = Minecraft.getInstance()
        val player = minecraft.player!!
        val east = npcAt(5.0, 0.0)
        // At 5 and 7 blocks, both lie inside the 16-block radius, and east is the nearer.
        val south = npcAt(0.0, 7.0)
        val blueprint = JsonParser.parseString(
            """{"execution": [
                 {"id": "start", "type": "test:start", "outputs": {"exec": [{"nodeId": "lock"}]}},
                 {"id": "lock", "type": "dbe_npc:lock_nearest_living_target", "inputs": {"radius": 16}}]}""",
        ).asJsonObject
        val level = host.player.level()
        // The trigger entity is the server player, so the lock node acts for that player.
        BlueprintEngine.executeWithReturn(level, blueprint, "test:start", NodeContext.Builder(level).triggerEntity(host.player))
        host.tick()
        assertTrue(CameraController.isTargetLocking(player))
        assertEquals(east.id, CameraController.getLockedTargetForLocal()?.id)
        // After a single tick, the camera must still be more than 45 degrees off the target.
        assertTrue(yawOff(east) > 45f, "the view turns over several ticks, not at once")
        repeat(40) { host.tick() }
        // Facing the target (the shoulder framing puts it a few degrees beside the view axis).
        assertTrue(yawOff(east) < 10f, "off by ${yawOff(east)}")
        // The player's own yaw is kept equal to the camera's yaw while locked.
        assertEquals(minecraft.gameRenderer.mainCamera.yRot, player.yRot, 0.01f)

        // The target moves to 4 blocks east and 4 north of the player, still within range.
        east.moveTo(east.x - 1.0, east.y, east.z - 4.0, 0f, 0f)
        repeat(30) { host.tick() }
        assertTrue(yawOff(east) < 10f, "the view follows the moving target, off by ${yawOff(east)}")

        // Tab switches to the next target on the right, and keeps the player list closed.
        minecraft.keyboardHandler.keyPress(0L, 258, 0, 1, 0)
        // Checked between press and release: the lock consumes the key instead of opening the
        // player list.
        assertFalse(minecraft.options.keyPlayerList.isDown)
        minecraft.keyboardHandler.keyPress(0L, 258, 0, 0, 0)
        repeat(40) { host.tick() }
        assertEquals(south.id, CameraController.getLockedTargetForLocal()?.id)
        assertTrue(yawOff(south) < 10f, "off by ${yawOff(south)}")

        // Out of the lock's 16 blocks the server releases the lock and the client follows.
        south.moveTo(south.x, south.y, south.z + 30.0, 0f, 0f)
        repeat(3) { host.tick() }
        assertFalse(CameraController.isTargetLocking(player))
        assertEquals(null, CameraController.getLockedTargetForLocal())
    }
}
