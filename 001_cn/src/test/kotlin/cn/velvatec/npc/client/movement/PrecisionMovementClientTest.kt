package cn.velvatec.npc.client.movement

import cn.velvatec.npc.control.movement.PrecisionMovement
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
        host.tick()
        assertTrue(PrecisionMovement.isMoving(local))
        // The dash takes 150 ms of real time, eased out, along +x.
        var previousX = local.x
        val deadline = System.currentTimeMillis() + 400
        while (System.currentTimeMillis() < deadline) {
            Thread.sleep(20)
            host.tick()
            assertTrue(local.x >= previousX - 1.0e-9, "the dash only goes forward")
            previousX = local.x
        }
        assertEquals(startX + 3.0, local.x, 1.0e-3)
        assertEquals(startZ, local.z, 1.0e-3)
        // The server ran the same move on its player.
        assertEquals(host.player.x, local.x, 1.0e-3)
    }
}
