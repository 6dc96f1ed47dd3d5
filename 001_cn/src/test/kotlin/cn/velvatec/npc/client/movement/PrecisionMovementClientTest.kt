package cn.velvatec.npc.client.movement

import cn.velvatec.npc.control.movement.PrecisionMovement
import cn.velvatec.registry.NpcEntities
import com.google.gson.JsonParser
import ltd.opens.mg.mc.core.blueprint.engine.BlueprintEngine
import ltd.opens.mg.mc.core.blueprint.engine.NodeContext
import net.minecraft.client.Minecraft
import net.neoforged.fml.loading.StandInServer
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.nio.file.Files

/** A dash the server runs for the player is run again by the player's own client, which moves its local player. */
class PrecisionMovementClientTest {
    companion object {
        private lateinit var host: StandInServer

        @BeforeAll
        @JvmStatic
        fun start() {
            System.setProperty("dbe.gameDir", Files.createTempDirectory("dbe-precision").toString())
            host = StandInServer(true, PrintStream(ByteArrayOutputStream())).apply { start() }
        }

        @AfterAll
        @JvmStatic
        fun stop() = host.stop()
    }

    @Test
    fun `the dash node moves the server player and, sent to the player's client, its local player the same 3 blocks`() {
        val local = Minecraft.getInstance().player!!
        val startX = local.x
        val startZ = local.z
        val blueprint = JsonParser.parseString(
            """{"execution": [
                 {"id": "start", "type": "test:start", "outputs": {"exec": [{"nodeId": "dash"}]}},
                 {"id": "dash", "type": "dbe_npc:dash_entity",
                  "inputs": {"world_x": 1.0, "world_z": 0.0, "distance": 3.0, "duration_ms": 150, "apply_gravity": false}}]}""",
        ).asJsonObject
        val level = host.player.level()
        BlueprintEngine.executeWithReturn(level, blueprint, "test:start", NodeContext.Builder(level).triggerEntity(host.player))
        // One tick sends the dash to the player's client and starts it there.
        host.tick()
        assertTrue(PrecisionMovement.isMoving(local))
        // The dash takes 150 ms of real time, eased out, along +x.
        var previousX = local.x
        // 400 ms leaves room past the 150 ms dash, and each 20 ms poll ticks the host once.
        val deadline = System.currentTimeMillis() + 400
        while (System.currentTimeMillis() < deadline) {
            Thread.sleep(20)
            host.tick()
            // The 1e-9 slack allows for rounding once the dash has stopped.
            assertTrue(local.x >= previousX - 1.0e-9, "the dash only goes forward")
            previousX = local.x
        }
        // Direction (1, 0) times distance 3 puts the end 3 blocks along +x and none along z.
        assertEquals(startX + 3.0, local.x, 1.0e-3)
        assertEquals(startZ, local.z, 1.0e-3)
        // The server ran the same move on its player.
        assertEquals(host.player.x, local.x, 1.0e-3)
    }

    @Test
    fun `a gravity move falls each tick as far as the vertical motion it gives the entity`() {
        // An NPC in the air: the stand-in level has no blocks under it.
        val npc = NpcEntities.BLANK_NPC.get().create(host.player.level())!!
        npc.setPos(0.0, 80.0, 0.0)
        val start = npc.position()
        // One second along +x from rest, with the default gravity (0.08 a tick) and drag (0.98).
        val move = PrecisionMovement.MovementTask(npc.uuid, start, start.add(2.0, 0.0, 0.0), 0L, 1000L,
            PrecisionMovement.InterpolationMode.LINEAR, false, false, false, true, 0.0, 0.08, 0.98)
        // One 50 ms tick in, it moves down 0.0784 a tick and stands 0.0784 lower.
        assertEquals(-0.0784, move.currentVerticalVelocity(50L), 1.0e-6)
        // From rest, gravity then drag give (0 - 0.08) × 0.98 = -0.0784 for the first tick, and
        // the first tick's fall equals that velocity.
        assertEquals(start.y - 0.0784, move.currentPosition(npc, 50L).y, 1.0e-6)
    }
}
