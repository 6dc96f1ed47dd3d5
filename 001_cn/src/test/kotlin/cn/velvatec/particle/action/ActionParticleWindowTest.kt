/*
 * Checks the path from a server-side action window to client particles. A Bedrock-format particle
 * pack is written into a temporary game directory before the host starts. An NPC beside the player
 * then plays an action whose particle window names that effect, and the client's
 * ParticleEmitterManager is inspected. The test advances the action past the window's start and
 * ticks the host so the server can start the window and the client can pick it up. It then ticks
 * once more to see the first particle move.
 */
package cn.velvatec.particle.action

import cn.velvatec.action.asset.ActionAnimationSegment
import cn.velvatec.action.asset.ActionAsset
import cn.velvatec.action.asset.ActionModelBinding
import cn.velvatec.action.asset.ActionWindow
import cn.velvatec.action.runtime.ActionAnimationSequence
import cn.velvatec.action.runtime.PlaybackInstanceManager
import cn.velvatec.particle.client.ParticleEmitterManager
import cn.velvatec.registry.NpcEntities
import com.google.gson.JsonParser
import net.neoforged.fml.loading.StandInServer
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.nio.file.Files

/** An action's particle window, played by an NPC on the server, starts the pack's effect on the nearby player's client, whose particles then move. */
class ActionParticleWindowTest {
    companion object {
        private lateinit var host: StandInServer

        @BeforeAll
        @JvmStatic
        fun start() {
            val gameDir = Files.createTempDirectory("dbe-particle-window")
            System.setProperty("dbe.gameDir", gameDir.toString())
            // The pack lives under spark_core/fx in the game directory and is written before the
            // host starts at the end of this method.
            val pack = gameDir.resolve("spark_core/fx")
            Files.createDirectories(pack.resolve("particles/demo"))
            Files.writeString(pack.resolve("pack.json"), """{"id":"fx"}""")
            // The effect bursts 3 particles at once; the emitter runs for 1 second, each particle
            // lives 1 second and starts at speed 2, and the assertions below count on those
            // numbers.
            Files.writeString(
                pack.resolve("particles/demo/spark.particle.json"),
                """{"format_version":"1.10.0","particle_effect":{
                    "description":{"identifier":"demo:spark","basic_render_parameters":{"material":"particles_alpha","texture":"textures/particle/particles"}},
                    "components":{"minecraft:emitter_rate_instant":{"num_particles":3},"minecraft:emitter_lifetime_once":{"active_time":1},
                     "minecraft:particle_lifetime_expression":{"max_lifetime":1},"minecraft:particle_initial_speed":2}}}""",
            )
            host = StandInServer(true, PrintStream(ByteArrayOutputStream())).apply { start() }
        }

        @AfterAll
        @JvmStatic
        fun stop() = host.stop()
    }

    @Test
    fun `a particle window starts its effect on the client and the client tick moves its particles`() {
        val level = host.server.overworld()
        val npc = NpcEntities.BLANK_NPC.get().create(level)!!
        // Placing the NPC 2 blocks from the player along x keeps it near the player whose client
        // is checked.
        npc.moveTo(host.player.x + 2.0, host.player.y, host.player.z, 0f, 0f)
        level.addFreshEntity(npc)
        val segments = listOf(ActionAnimationSegment(animationName = "cast", startTime = 0.0))
        // The window opens at 0.1 and closes at 0.9 of the action's time, and its position is the
        // NPC's own position.
        val window = ActionWindow(
            typeId = "dbe:particle_effect_window", name = "spark", startTime = 0.1, endTime = 0.9,
            parameters = JsonParser.parseString(
                """{"typedFields": {"particle_id": "demo:spark", "position": [${npc.x}, ${npc.y}, ${npc.z}], "end_mode": "let_finish"}}""",
            ).asJsonObject,
        )
        val asset = ActionAsset(id = "cast", model = ActionModelBinding("dbe_npc:blank", "bedrock"), segments = segments, windows = listOf(window))
        // Every segment resolves to length 1.0, so the sequence is one 1.0-long cast segment.
        val sequence = ActionAnimationSequence.resolve(segments) { 1.0 }.getOrThrow()
        val started = PlaybackInstanceManager.start(npc, "test", asset, "main", sequence.length, sequence)
        // Advancing by 0.2 passes the window's 0.1 start.
        PlaybackInstanceManager.advance(npc, started.instanceId, 0.2)
        host.tick()
        // Two ticks: the server handles the window, then the client starts the emitter.
        host.tick()

        // single() also asserts that exactly one emitter is active on the client.
        val emitter = ParticleEmitterManager.getInstance().activeEmitters.single()
        assertEquals("demo:spark", emitter.getDefinition().description.identifier.toString())
        // The pack's Bedrock texture path is drawn as the texture file it names.
        assertEquals("minecraft:textures/particle/particles.png", emitter.getTexture().toString())
        val particles = emitter.getDoubleBuffer().getRender()
        // 3 matches num_particles in the pack's effect.
        assertEquals(3, particles.aliveCount())
        val before = particles.getPosX(0) to particles.getPosY(0)
        host.tick()
        val moved = emitter.getDoubleBuffer().getRender()
        // With initial speed 2, one more tick must change the first particle's x or y.
        assertNotEquals(before, moved.getPosX(0) to moved.getPosY(0))
    }
}
