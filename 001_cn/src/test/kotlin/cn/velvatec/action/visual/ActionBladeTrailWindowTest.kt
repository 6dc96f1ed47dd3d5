/*
 * Plays an action with a blade trail window on the host's player and checks the trail runtime's
 * entries. trailKeys reads the private states map of SparkVisualEffects.TRAIL's runtime by
 * reflection; the test expects an entry keyed by the player's id and the window's id. Playback is
 * advanced by hand into the window and the host ticks once; then playback is advanced past the
 * window's end and the host ticks until the entry is gone.
 */
package cn.velvatec.action.visual

import cn.tallenia.spark_core.registry.common.SparkVisualEffects
import cn.velvatec.action.asset.ActionAnimationSegment
import cn.velvatec.action.asset.ActionAsset
import cn.velvatec.action.asset.ActionModelBinding
import cn.velvatec.action.asset.ActionWindow
import cn.velvatec.action.runtime.ActionAnimationSequence
import cn.velvatec.action.runtime.PlaybackInstanceManager
import com.google.gson.JsonParser
import net.neoforged.fml.loading.StandInServer
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.nio.file.Files

/** An action's blade trail window, played on the server, draws its trail on the client while the window is open. */
class ActionBladeTrailWindowTest {
    companion object {
        private lateinit var host: StandInServer

        @BeforeAll
        @JvmStatic
        fun start() {
            System.setProperty("dbe.gameDir", Files.createTempDirectory("dbe-blade-trail-window").toString())
            host = StandInServer(true, PrintStream(ByteArrayOutputStream())).apply { start() }
        }

        @AfterAll
        @JvmStatic
        fun stop() = host.stop()
    }

    @Suppress("UNCHECKED_CAST")
    private fun trailKeys(): Set<String> {
        val runtime = SparkVisualEffects.TRAIL.runtime
        // Depends on a declared field named states that holds a Map with String keys; a different
        // field name fails with NoSuchFieldException.
        return (runtime.javaClass.getDeclaredField("states").apply { isAccessible = true }.get(runtime) as Map<String, *>).keys
    }

    @Test
    fun `a blade trail window starts its trail on the client and stops it when the window closes`() {
        val player = host.player
        val segments = listOf(ActionAnimationSegment(animationName = "slash", startTime = 0.0))
        val window = ActionWindow(
            typeId = "dbe:blade_trail_window", name = "trail", startTime = 0.1, endTime = 0.5,
            parameters = JsonParser.parseString("""{"typedFields": {"bone": "rightItem", "lifetime": 5}}""").asJsonObject,
        )
        val asset = ActionAsset(id = "slash", model = ActionModelBinding("spark_core:humanoid", "entity"), segments = segments, windows = listOf(window))
        // The lambda gives the segment 1.0 s, so the sequence is 1.0 s long.
        val sequence = ActionAnimationSequence.resolve(segments) { 1.0 }.getOrThrow()
        val started = PlaybackInstanceManager.start(player, "test", asset, "main", sequence.length, sequence)
        // The entry key is the entity id and the window id joined by a colon.
        val key = "${player.id}:${window.id}"

        // 0.2 s lies inside the window's 0.1 to 0.5 s.
        PlaybackInstanceManager.advance(player, started.instanceId, 0.2)
        host.tick()
        assertTrue(key in trailKeys(), trailKeys().toString())
        // Past the window's end the trail stops and is dropped once its points outlived their 5 ticks.
        PlaybackInstanceManager.advance(player, started.instanceId, 0.4)
        // 0.2 + 0.4 puts playback at 0.6 s, past the 0.5 s end, and 8 ticks outlast the 5-tick
        // lifetime.
        repeat(8) { host.tick() }
        assertFalse(key in trailKeys(), trailKeys().toString())
    }
}
