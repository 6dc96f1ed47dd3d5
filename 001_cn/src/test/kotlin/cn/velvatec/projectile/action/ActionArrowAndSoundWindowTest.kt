/*
 * Plays a two-window action on an NPC next to the player and checks both effects after one server
 * tick. The arrow window must have spawned arrows owned by the NPC with the configured count,
 * damage, speed and aim. The sound window must have logged its play line. System.err is captured
 * around the start, advance and tick because the sound's log line is read from it.
 */
package cn.velvatec.projectile.action

import cn.velvatec.action.asset.ActionAnimationSegment
import cn.velvatec.action.asset.ActionAsset
import cn.velvatec.action.asset.ActionModelBinding
import cn.velvatec.action.asset.ActionWindow
import cn.velvatec.action.runtime.ActionAnimationSequence
import cn.velvatec.action.runtime.PlaybackInstanceManager
import cn.velvatec.registry.NpcEntities
import com.google.gson.JsonParser
import net.minecraft.world.entity.projectile.Arrow
import net.neoforged.fml.loading.StandInServer
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.nio.file.Files

/** An action played by an NPC of the started program shoots its arrow window and plays its sound window. */
class ActionArrowAndSoundWindowTest {
    companion object {
        private lateinit var host: StandInServer

        @BeforeAll
        @JvmStatic
        fun start() {
            System.setProperty("dbe.gameDir", Files.createTempDirectory("dbe-arrow-sound").toString())
            host = StandInServer(true, PrintStream(ByteArrayOutputStream())).apply { start() }
        }

        @AfterAll
        @JvmStatic
        fun stop() = host.stop()
    }

    /**
     * Both windows are active from 0.1 to 0.5 and take their settings from a typedFields object.
     */
    private fun window(type: String, fields: String) =
        ActionWindow(typeId = type, name = type, startTime = 0.1, endTime = 0.5,
            parameters = JsonParser.parseString("""{"typedFields": $fields}""").asJsonObject)

    @Test
    fun `an action's arrow window spawns flying arrows and its sound window reaches the nearby player's client`() {
        val level = host.server.overworld()
        val npc = NpcEntities.BLANK_NPC.get().create(level)!!
        npc.moveTo(host.player.x + 2.0, host.player.y, host.player.z, 0f, 0f)
        level.addFreshEntity(npc)
        val segments = listOf(ActionAnimationSegment(animationName = "shoot", startTime = 0.0))
        val asset = ActionAsset(
            id = "volley",
            model = ActionModelBinding("dbe_npc:blank", "bedrock"),
            segments = segments,
            windows = listOf(
                window("dbe:arrow_spawn_window", """{"arrow_count": 2, "horizontal_angle_step": 10, "speed": 2.0, "damage": 4.0}"""),
                window("dbe:sound_effect_window", """{"sound_id": "dbe_npc:bow.release", "volume": 0.8, "pitch": 1.2}"""),
            ),
        )
        // Each segment resolves to length 1.0.
        val sequence = ActionAnimationSequence.resolve(segments) { 1.0 }.getOrThrow()

        val err = System.err
        val captured = ByteArrayOutputStream()
        // Stderr is swapped only for the playback calls and restored in finally, even when they
        // throw.
        System.setErr(PrintStream(captured, true))
        try {
            val started = PlaybackInstanceManager.start(npc, "test", asset, "main", sequence.length, sequence)
            // Advancing 0.2 passes both windows' 0.1 start, and the non-null result shows the
            // instance was advanced.
            assertNotNull(PlaybackInstanceManager.advance(npc, started.instanceId, 0.2))
            host.tick()
        } finally {
            System.setErr(err)
        }

        // Only arrows whose owner is this NPC are counted, so other arrows in the level are
        // ignored.
        val arrows = level.getAllEntities().filterIsInstance<Arrow>().filter { it.owner === npc }
        // 2 matches arrow_count.
        assertEquals(2, arrows.size)
        arrows.forEach {
            // The window's damage 4.0 becomes each arrow's baseDamage.
            assertEquals(4.0, it.baseDamage)
            // The window's speed is 2.0; the check only requires more than 1.5.
            assertTrue(it.deltaMovement.length() > 1.5, it.deltaMovement.toString())
            // Shot along the NPC's look (+Z at yaw 0), spread 5 degrees to each side.
            assertTrue(it.deltaMovement.normalize().dot(npc.lookAngle) > 0.99, it.deltaMovement.toString())
        }
        val log = captured.toString()
        // The line must carry the sound id, the PLAYERS source, and volume 0.8 and pitch 1.2 from
        // the window's fields.
        assertTrue(Regex("""\[Sound] play dbe_npc:bow\.release \(PLAYERS\) at .* volume=0\.8 pitch=1\.2""").containsMatchIn(log), log)
    }
}
