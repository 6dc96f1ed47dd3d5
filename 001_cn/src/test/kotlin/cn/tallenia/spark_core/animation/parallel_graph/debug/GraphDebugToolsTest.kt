/*
 * Tests two debug hooks on a graph bound to a TestMob. DebugDataCollector fills a DebugDataBuffer
 * with one frame per sampled physics tick. The graph profiler is turned on by the test through a
 * system property before binding. boundMob starts the server, registers the final pose node if it
 * is absent, decodes and registers a one-node graph, and binds it. Each test then drives
 * animController.physTick and reads what was recorded.
 */
package cn.tallenia.spark_core.animation.parallel_graph.debug

import cn.tallenia.spark_core.animation.anim.play.root.WarpTarget
import cn.tallenia.spark_core.animation.model.ModelIndex
import cn.tallenia.spark_core.animation.parallel_graph.debug.buffer.DebugBufferConfig
import cn.tallenia.spark_core.animation.parallel_graph.debug.buffer.DebugDataBuffer
import cn.tallenia.spark_core.animation.parallel_graph.integration.GraphAnimControllerBinding
import cn.tallenia.spark_core.animation.parallel_graph.integration.GraphAnimControllerTest.TestMob
import cn.tallenia.spark_core.animation.parallel_graph.nodes.FinalPoseNode
import cn.tallenia.spark_core.animation.parallel_graph.registry.GraphRegistry
import cn.tallenia.spark_core.animation.parallel_graph.registry.NodeRegistry
import cn.tallenia.spark_core.animation.parallel_graph.serialization.SparkGraphAssetCodec
import com.google.gson.JsonParser
import net.minecraft.resources.ResourceLocation
import net.minecraft.world.phys.Vec3
import net.neoforged.fml.loading.StandInServer
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.io.ByteArrayOutputStream
import java.io.PrintStream

class GraphDebugToolsTest {
    /**
     * JUnit makes a new instance for each test by default, so each test gets its own server: it is
     * started in boundMob and stopped after the test.
     */
    private val server = StandInServer(false, PrintStream(ByteArrayOutputStream()))

    @AfterEach
    fun stop() {
        // Cleared so the profiler setting does not carry into the next test.
        System.clearProperty("spark.debug.graph_profiler")
        server.stop()
    }

    private fun boundMob(): TestMob {
        server.start()
        // Registration is guarded by the isRegistered check, so a later test does not register the
        // same node a second time.
        if (!NodeRegistry.isRegistered("sparkcore:final_pose")) NodeRegistry.register("sparkcore:final_pose", FinalPoseNode::class)
        // The graph holds only its output node, with no linked input. This is why the frame
        // reports a total node count of 1.
        val graph = SparkGraphAssetCodec.decode(
            null,
            JsonParser.parseString(
                """{"asset_type":"spark_graph","asset_id":"test:debug_idle","ui":{},
                    "execution":[{"id":"out","type":"sparkcore:final_pose","spark_node_type":"output",
                      "input_ports":[{"name":"inputPose","data_type":"pose"}],"output_ports":[{"name":"pose","data_type":"pose"}]}]}"""
            ),
        )
        GraphRegistry.register(graph)
        val mob = TestMob(TestMob.TYPE, server.server.overworld())
        mob.modelController.setModel(ModelIndex("entity", ResourceLocation.parse("test:mob")))
        assertTrue(GraphAnimControllerBinding.bindExplicitGraph(mob, graph.id))
        return mob
    }

    @Test
    fun collectorBuffersAFramePerSampledTick() {
        val mob = boundMob()
        // maxFrames of 10 is above the three ticks run, so the buffer keeps every frame.
        val buffer = DebugDataBuffer(DebugBufferConfig(maxFrames = 10))
        // A sampling rate of 1 samples each tick, so three physTick calls give three frames.
        val collector = DebugDataCollector(DefaultDebugEventBus(), DebugCollectorConfig(samplingRate = 1), buffer)
        val graph = mob.animController.graphAnimController!!.graphInstance!!
        graph.debugHook = collector
        // Warp targets set on the animation controller (as the warp script context does) reach the graph's context.
        mob.animController.warpTargets["door"] = WarpTarget("door", staticPosition = Vec3(1.0, 2.0, 3.0))
        mob.animController.rootMotionTargetYaw = 90.0

        repeat(3) { mob.animController.physTick() }

        assertEquals(3, buffer.size)
        val frame = buffer.exportFrames().last()
        assertEquals("test:debug_idle", frame.graphId)
        assertEquals(mob.id, frame.entityId)
        assertEquals(1, frame.performance.totalNodeCount)
        assertEquals(setOf("door"), frame.graphContext.warpTargetIds)
        assertEquals(90.0, frame.graphContext.rootMotionTargetYaw)
    }

    @Test
    fun profilerRecordsFramesWhenEnabled() {
        // Set before boundMob binds the graph, so profilerHook can be read as non-null right after
        // binding.
        System.setProperty("spark.debug.graph_profiler", "true")
        val mob = boundMob()
        val hook = mob.animController.graphAnimController!!.profilerHook!!

        repeat(4) { mob.animController.physTick() }

        val report = hook.profiler.buildReport()!!
        assertEquals(4, report.frameCount)
        assertEquals("test:debug_idle", report.graphId)
        // Four frames must yield at least five CSV lines, so the check allows one line beyond the
        // frames.
        assertTrue(hook.profiler.toCsv().lines().size >= 5)
    }
}
