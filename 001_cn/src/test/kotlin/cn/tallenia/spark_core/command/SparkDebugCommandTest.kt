/*
 * Drives /sparkdebug through a started host and checks its answers and side effects. It covers
 * debug target selection, root-motion trajectory settings, the gizmo camera's mouse-wheel
 * handling, and the step target with its ability. All host output goes into one shared stream;
 * type clears it before each command, so an answer holds only that command's text. Tests share the
 * host, the selected debug target and the gizmo state. Step-target status is polled across ticks,
 * because graphs run on other threads.
 */
package cn.tallenia.spark_core.command

import cn.tallenia.spark_core.animation.IEntityAnimatable
import cn.tallenia.spark_core.animation.model.ModelIndex
import cn.tallenia.spark_core.animation.parallel_graph.debug.gizmo.DebugGizmoSystem
import cn.tallenia.spark_core.animation.parallel_graph.debug.overlay.DebugBridge
import cn.tallenia.spark_core.animation.parallel_graph.registry.GraphRegistry
import cn.tallenia.spark_core.animation.parallel_graph.serialization.SparkGraphAssetCodec
import cn.tallenia.spark_core.gas.AbilityHost
import cn.velvatec.npc.player.PlayerAnimationGraphBindingService
import com.google.gson.JsonParser
import net.minecraft.resources.ResourceLocation
import net.minecraft.client.Minecraft
import net.neoforged.fml.loading.StandInServer
import net.neoforged.neoforge.client.event.InputEvent
import net.neoforged.neoforge.common.NeoForge
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.nio.file.Files

/** /sparkdebug, registered by the started client, answers its subcommands. */
class SparkDebugCommandTest {
    companion object {
        private val output = ByteArrayOutputStream()
        private lateinit var host: StandInServer

        @BeforeAll
        @JvmStatic
        fun start() {
            System.setProperty("dbe.gameDir", Files.createTempDirectory("dbe-sparkdebug").toString())
            // Autoflush makes each printed line reach the stream before perform returns.
            host = StandInServer(true, PrintStream(output, true)).apply { start() }
        }

        @AfterAll
        @JvmStatic
        fun stop() = host.stop()
    }

    /**
     * Returns the command's result (1 when it ran, 0 when refused, as the tests expect) with the
     * trimmed text it printed.
     */
    private fun type(line: String): Pair<Int, String> {
        output.reset()
        return host.perform(line) to output.toString().trim()
    }

    @Test
    fun `sparkdebug selects its target, sets and reports the root motion trajectory, and refuses bad values`() {
        val id = host.player.id
        val (selected, selectedAnswer) = type("/sparkdebug target $id")
        // The answer doubles as the failure message, so a refusal shows why.
        assertEquals(1, selected, selectedAnswer)
        assertTrue(selectedAnswer.startsWith("[chat] command.spark_core.debug.target.set"), selectedAnswer)
        // Selecting by the server entity's id is expected to set the client level's entity with
        // that id as the debug target.
        assertSame(Minecraft.getInstance().level!!.getEntity(id), DebugBridge.getTargetEntity())

        // No entity is expected to hold id 99999, so selection fails with result 0.
        val (missing, missingAnswer) = type("/sparkdebug target 99999")
        assertEquals(0, missing)
        assertEquals("[chat] command.spark_core.debug.target.set_failed", missingAnswer)

        assertEquals(1, type("/sparkdebug rootmotion maxSegments 42").first)
        val (_, status) = type("/sparkdebug rootmotion status")
        // The trailing space after 42 keeps a longer number such as 420 from matching.
        assertTrue(status.startsWith("[chat] §aRootMotionTraj status: enabled=") && "maxSegments=42 " in status, status)
        // Out of the argument's range 1..5000: refused before the handler, the value stays.
        assertEquals(0, type("/sparkdebug rootmotion maxSegments 0").first)
        assertTrue("maxSegments=42 " in type("/sparkdebug rootmotion status").second)

        val (reset, resetAnswer) = type("/sparkdebug target reset")
        assertEquals(1, reset)
        assertEquals("[chat] command.spark_core.debug.target.reset", resetAnswer)
    }

    @Test
    fun `the wheel moves the shown gizmo's camera within its range and is taken, and passes through while hidden`() {
        assertEquals("[chat] command.spark_core.debug.gizmo.enabled", type("/sparkdebug gizmo show").second)
        val start = DebugGizmoSystem.cameraDistance
        // Posts a scroll event with the given vertical delta and returns the event, so callers can
        // check whether it was canceled.
        val wheel = { deltaY: Double -> NeoForge.EVENT_BUS.post(InputEvent.MouseScrollingEvent(0.0, deltaY, 0.0, 0.0)) }
        assertTrue(wheel(1.0).isCanceled)
        // A positive delta brings the camera closer.
        assertTrue(DebugGizmoSystem.cameraDistance < start)
        // 200 steps are enough to reach both ends: the distance clamps at 15 going out and at 0.5
        // going in.
        repeat(200) { wheel(-1.0) }
        assertEquals(15f, DebugGizmoSystem.cameraDistance)
        repeat(200) { wheel(1.0) }
        assertEquals(0.5f, DebugGizmoSystem.cameraDistance)

        type("/sparkdebug gizmo hide")
        // While the gizmo is hidden, the event is left uncanceled and the distance stays at 0.5.
        assertFalse(wheel(1.0).isCanceled)
        assertEquals(0.5f, DebugGizmoSystem.cameraDistance)
    }

    /** Ticks the host (the graphs run on the physics threads) until the step target status holds [expected], 5 s at most. */
    private fun statusAfterTicks(expected: String): String {
        val deadline = System.nanoTime() + 5_000_000_000L
        var status = type("/sparkdebug steptarget status").second
        // Returns the last status even if expected never appears, so the caller's assertion shows
        // what was reported.
        while (expected !in status && System.nanoTime() < deadline) {
            host.tick()
            Thread.sleep(5)
            status = type("/sparkdebug steptarget status").second
        }
        return status
    }

    @Test
    fun `a step target set on the player reports the distance, next step and stride scale, and runs the step-target ability`() {
        // A graph whose pose carries the next-step time curves (0.4 s left foot, 0.6 s right) at an animated speed of 2.
        val graph = SparkGraphAssetCodec.decode(
            null,
            JsonParser.parseString(
                """{"asset_type":"spark_graph","asset_id":"test:step_target","ui":{},
                    "parameters":{"step_target_animated_speed":{"type":"float"}},
                    "execution":[{"id":"clip","type":"sparkcore:clip","spark_node_type":"source",
                      "output_ports":[{"name":"pose","data_type":"pose"}],"default_params":{"animation_name":"idle"}},
                      {"id":"curves","type":"sparkcore:modify_curve","spark_node_type":"modifier",
                      "input_ports":[{"name":"inputPose","data_type":"pose"}],"output_ports":[{"name":"pose","data_type":"pose"}],
                      "inputs":{"inputPose":{"type":"link","nodeId":"clip","socket":"pose"}},
                      "default_params":{"applyMode":"ADD","curveMap":{"spark_next_step_time_left":0.4,"spark_next_step_time_right":0.6}}},
                      {"id":"out","type":"sparkcore:final_pose","spark_node_type":"output",
                      "input_ports":[{"name":"inputPose","data_type":"pose"}],"output_ports":[{"name":"pose","data_type":"pose"}],
                      "inputs":{"inputPose":{"type":"link","nodeId":"curves","socket":"pose"}}},
                      {"id":"speed","type":"sparkcore:graph_param_write","spark_node_type":"output",
                      "output_ports":[{"name":"result","data_type":"any"}],"default_params":{"name":"step_target_animated_speed","value":2.0}}]}"""
            ),
        )
        GraphRegistry.register(graph)
        val local = Minecraft.getInstance().player!!
        repeat(2) { host.tick() }
        // The graph bound to the player on both sides, as the player's graph binding does.
        listOf(host.player, local).forEach {
            (it as IEntityAnimatable<*>).modelController.setModel(ModelIndex("entity", ResourceLocation.parse("test:player")))
            assertTrue(PlayerAnimationGraphBindingService.bindRuntime(it, graph.id))
        }
        repeat(2) { host.tick() }
        // The player becomes the debug target, so the steptarget commands below act on it.
        type("/sparkdebug target ${host.player.id}")

        // The target is set 0.6 ahead along x from the client player's position.
        assertEquals(1, type("/sparkdebug steptarget set ${local.x + 0.6} ${local.y} ${local.z}").first)
        val status = statusAfterTicks("active=true")
        // 0.6 left against a 0.8 step of the left foot (it lands first): the stride is shortened below the 0.75 that would land it there, to 0.64 this far into the window.
        assertTrue("active=true reason=active remaining=0.6 nextStep=0.8 mode=manual_scale scale=0.640" in status && "frontIsLeft=true" in status, status)
        // The ability is looked up by location on the client player's ability component.
        val ability = (local as AbilityHost).abilitySystemComponent.findSpecFromLocation(ResourceLocation.parse("spark_core:step_target_align"))
        assertTrue(ability?.isActive == true)

        type("/sparkdebug steptarget clear")
        // Clearing the target is expected to report reason disabled and to end the step-target
        // ability.
        assertTrue("active=false reason=disabled" in statusAfterTicks("active=false"))
        assertTrue(ability?.isActive == false)
        // Resets the shared debug target so later tests do not start with the player selected.
        type("/sparkdebug target reset")
    }
}
