/*
 * Builds an action asset in code with one "slash" segment and one target alignment window open
 * from 0.1 to 0.9. It starts playback on an NPC whose target is the host player, advances the
 * playback to 0.2 inside the window and ticks the server. The NPC starts facing +z with the player
 * to its east, so its body yaw must end at -90, within one degree.
 */
package cn.velvatec.npc.control.action

import cn.velvatec.action.asset.ActionAnimationSegment
import cn.velvatec.action.asset.ActionAsset
import cn.velvatec.action.asset.ActionModelBinding
import cn.velvatec.action.asset.ActionWindow
import cn.velvatec.action.runtime.ActionAnimationSequence
import cn.velvatec.action.runtime.PlaybackInstanceManager
import cn.velvatec.npc.ai.rotation.runtime.NpcRotationApi
import cn.velvatec.registry.NpcEntities
import com.google.gson.JsonObject
import net.neoforged.fml.loading.StandInServer
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.nio.file.Files

/** A target alignment window of an action an NPC plays turns the NPC's body to its target while the window is open. */
class ActionTargetAlignmentWindowTest {
    companion object {
        private lateinit var host: StandInServer

        @BeforeAll
        @JvmStatic
        fun start() {
            System.setProperty("dbe.gameDir", Files.createTempDirectory("dbe-alignment-window").toString())
            host = StandInServer(false, PrintStream(ByteArrayOutputStream())).apply { start() }
        }

        @AfterAll
        @JvmStatic
        fun stop() = host.stop()
    }

    @Test
    fun `the NPC turns to its target inside the window`() {
        val level = host.server.overworld()
        val npc = NpcEntities.BLANK_NPC.get().create(level)!!
        // The player lies along +x of the NPC, which faces +z: yaw -90 faces the player.
        npc.moveTo(host.player.x - 4.0, host.player.y, host.player.z, 0f, 0f)
        level.addFreshEntity(npc)
        // The body starts at yaw 0, so the window has a full 90-degree turn to make.
        NpcRotationApi.setImmediateYaw(npc, 0f)
        npc.target = host.player
        val segments = listOf(ActionAnimationSegment(animationName = "slash", startTime = 0.0))
        val window = ActionWindow(typeId = "dbe:target_alignment_window", name = "align", startTime = 0.1, endTime = 0.9, parameters = JsonObject())
        val asset = ActionAsset(id = "slash", model = ActionModelBinding("dbe_npc:blank", "bedrock"), segments = segments, windows = listOf(window))
        // Every animation is taken as 1.0 long; getOrThrow fails the test if the segments cannot
        // be resolved.
        val sequence = ActionAnimationSequence.resolve(segments) { 1.0 }.getOrThrow()

        val started = PlaybackInstanceManager.start(npc, "test", asset, "main", sequence.length, sequence)
        // 0.2 lies between the window's 0.1 start and 0.9 end, so the window is open.
        PlaybackInstanceManager.advance(npc, started.instanceId, 0.2)
        // Six ticks give the body time to turn before its yaw is read.
        repeat(6) { host.tick() }
        assertEquals(-90f, npc.yBodyRot, 1f)
    }
}
