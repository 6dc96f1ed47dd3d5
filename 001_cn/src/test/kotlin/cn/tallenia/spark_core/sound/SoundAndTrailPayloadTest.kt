/*
 * Starts one host for all tests with a fresh temporary game directory. Each test runs single
 * blueprint nodes with the host player as trigger and checks the client's response. The sound
 * node's payload must be played with the given source, volume and pitch. The blade trail node's
 * payload starts a trail that builds meshes, and after a stop node the trail is dropped once its
 * lifetime passes. Effects are observed through captured stderr, the sound manager's debug string,
 * and the trail runtime's private states map.
 */
package cn.tallenia.spark_core.sound

import cn.tallenia.spark_core.registry.common.SparkVisualEffects
import com.google.gson.JsonParser
import java.nio.ByteBuffer
import javax.sound.sampled.AudioFormat
import net.minecraft.client.Minecraft
import net.minecraft.resources.ResourceLocation
import ltd.opens.mg.mc.core.blueprint.engine.BlueprintEngine
import ltd.opens.mg.mc.core.blueprint.engine.NodeContext
import net.neoforged.fml.loading.StandInServer
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.nio.file.Files

/** Server-sent sound and blade trail payloads reach the started client through their registered codecs. */
class SoundAndTrailPayloadTest {
    companion object {
        private lateinit var host: StandInServer

        @BeforeAll
        @JvmStatic
        fun start() {
            System.setProperty("dbe.gameDir", Files.createTempDirectory("dbe-payloads").toString())
            host = StandInServer(true, PrintStream(ByteArrayOutputStream())).apply { start() }
        }

        @AfterAll
        @JvmStatic
        fun stop() = host.stop()
    }

    /**
     * Builds a blueprint in which node test:start passes execution to node n of the given type and
     * inputs, and runs it on the player's level.
     */
    private fun runNode(type: String, inputs: String) {
        val blueprint = JsonParser.parseString(
            """{"execution": [
                 {"id": "start", "type": "test:start", "outputs": {"exec": [{"nodeId": "n"}]}},
                 {"id": "n", "type": "$type", "inputs": $inputs}]}""",
        ).asJsonObject
        val level = host.player.level()
        BlueprintEngine.executeWithReturn(level, blueprint, "test:start", NodeContext.Builder(level).triggerEntity(host.player))
    }

    @Suppress("UNCHECKED_CAST")
    private fun trailKeys(): Set<String> {
        val runtime = SparkVisualEffects.TRAIL.runtime
        return (runtime.javaClass.getDeclaredField("states").apply { isAccessible = true }.get(runtime) as Map<String, *>).keys
    }

    @Test
    fun `a sound and a blade trail sent by the server's blueprint nodes are handled on the client`() {
        // The client plays the pack's (here a generated) sound of that id through its sound engine.
        SoundData(ByteBuffer.allocate(64), AudioFormat(22050f, 16, 1, true, false)).register(ResourceLocation.parse("dbe_npc:hit.test"))
        val err = System.err
        val captured = ByteArrayOutputStream()
        // Stderr is captured only around the node and one tick, and restored in finally.
        System.setErr(PrintStream(captured, true))
        try {
            runNode("dbe_npc:play_sound_at_entity", """{"sound_id": "dbe_npc:hit.test", "source": "hostile", "volume": 0.5, "pitch": 1.5}""")
            host.tick()
        } finally {
            System.setErr(err)
        }
        val log = captured.toString()
        // The log shows the source upper-cased as HOSTILE, with the given volume 0.5 and pitch
        // 1.5.
        assertTrue(Regex("""\[Sound] play dbe_npc:hit\.test \(HOSTILE\) at .* volume=0\.5 pitch=1\.5""").containsMatchIn(log), log)
        // Exactly one sound is playing.
        assertTrue(Minecraft.getInstance().soundManager.debugString.startsWith("Sounds: 1/"), Minecraft.getInstance().soundManager.debugString)

        // The id " slash " is sent with spaces, and the expected key uses "slash", so the id is
        // trimmed.
        runNode("dbe_npc:start_blade_trail", """{"trail_id": " slash ", "bone": "rightItem", "length": 1.0, "width": 0.2, "lifetime": 10, "texture": ""}""")
        host.tick()
        val key = "${host.player.id}:slash"
        assertTrue(key in trailKeys(), trailKeys().toString())
        // Each client tick adds the player's right hand bone pose to the trail's mesh.
        assertTrue(SparkVisualEffects.TRAIL.runtime.renderMeshes().isNotEmpty())
        runNode("dbe_npc:stop_blade_trail", """{"trail_id": "slash"}""")
        // Stopped, the trail is dropped once its points outlived their 10 ticks.
        repeat(12) { host.tick() }
        assertFalse(key in trailKeys(), trailKeys().toString())
    }
}
