package cn.tallenia.spark_core.animation.vanilla

import cn.tallenia.spark_core.animation.IAnimatable
import cn.tallenia.spark_core.animation.parallel_graph.integration.GraphAnimControllerBinding
import cn.tallenia.spark_core.animation.parallel_graph.registry.GraphRegistry
import cn.tallenia.spark_core.animation.parallel_graph.serialization.SparkGraphAssetCodec
import cn.velvatec.npc.client.render.BlankNpcRenderer
import cn.velvatec.npc.entity.spawn.BlankNpcSpawnService
import com.google.gson.JsonParser
import com.mojang.blaze3d.vertex.PoseStack
import com.mojang.blaze3d.vertex.VertexConsumer
import net.minecraft.client.Minecraft
import net.minecraft.client.renderer.MultiBufferSource
import net.neoforged.fml.loading.StandInServer
import org.joml.Vector3f
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.nio.file.Files
import kotlin.math.cos
import kotlin.math.sin

/** Keeps the positions of the vertices it is given. */
private class VertexRecorder : VertexConsumer {
    /**
     * Colour, UV and normal calls are ignored, because only positions are checked.
     */
    val positions = mutableListOf<Vector3f>()
    override fun addVertex(x: Float, y: Float, z: Float) = apply { positions += Vector3f(x, y, z) }
    override fun setColor(r: Int, g: Int, b: Int, a: Int) = this
    override fun setUv(u: Float, v: Float) = this
    override fun setUv1(u: Int, v: Int) = this
    override fun setUv2(u: Int, v: Int) = this
    override fun setNormal(x: Float, y: Float, z: Float) = this
}

class HeadLookTest {
    companion object {
        private lateinit var host: StandInServer

        @BeforeAll
        @JvmStatic
        fun start() {
            // Each run gets a fresh temporary directory, set as a system property before the host
            // starts.
            System.setProperty("dbe.gameDir", Files.createTempDirectory("spark-head-look").toString())
            host = StandInServer(true, PrintStream(ByteArrayOutputStream())).apply { start() }
        }

        @AfterAll
        @JvmStatic
        fun stop() = host.stop()
    }

    @Test
    fun `an NPC whose graph gives head-look weight 0 is drawn with its head turned where it looks`() {
        val graph = SparkGraphAssetCodec.decode(
            null,
            JsonParser.parseString(
                """{"asset_type":"spark_graph","asset_id":"test:head_look","ui":{},"execution":[
                  {"id":"stand","type":"sparkcore:clip","spark_node_type":"source",
                   "output_ports":[{"name":"pose","data_type":"pose"}],"default_params":{"animation_name":"idle"}},
                  {"id":"look","type":"sparkcore:head_look_control","spark_node_type":"modifier",
                   "input_ports":[{"name":"inputPose","data_type":"pose"}],"output_ports":[{"name":"pose","data_type":"pose"}],
                   "default_params":{"animation_weight":0},"inputs":{"inputPose":{"type":"link","nodeId":"stand","socket":"pose"}}},
                  {"id":"out","type":"sparkcore:final_pose","spark_node_type":"output",
                   "input_ports":[{"name":"inputPose","data_type":"pose"}],"output_ports":[{"name":"pose","data_type":"pose"}],
                   "inputs":{"inputPose":{"type":"link","nodeId":"look","socket":"pose"}}}]}"""
            ),
        )
        GraphRegistry.register(graph)
        val level = host.player.level()
        val npc = BlankNpcSpawnService.create(level)!!
        npc.moveTo(host.player.x + 2, host.player.y, host.player.z, 0f, 0f)
        assertTrue(level.addFreshEntity(npc))
        val animatable = npc as IAnimatable<*>
        assertTrue(GraphAnimControllerBinding.bindExplicitGraph(animatable, graph.id))
        // The first clip sample may start the script engine, which takes a while.
        val deadline = System.nanoTime() + 60_000_000_000L
        while (animatable.animController.graphAnimController?.lastPose == null && System.nanoTime() < deadline) {
            host.tick()
            // The sleep gives other threads time to run between ticks.
            Thread.sleep(20)
        }
        // A few more ticks, so that the physics thread's graph tick has handed on the head-look weight.
        repeat(5) { host.tick(); Thread.sleep(20) }
        // It looks 40 degrees left of its body and 30 degrees down, at its look target.
        npc.yBodyRot = 0f; npc.yBodyRotO = 0f
        npc.yHeadRot = 40f; npc.yHeadRotO = 40f
        npc.xRot = 30f; npc.xRotO = 30f
        val recorder = VertexRecorder()
        val renderer = Minecraft.getInstance().entityRenderDispatcher.getRenderer(npc) as BlankNpcRenderer
        // The 1f is the partial tick. Every buffer request goes to the same recorder, so the
        // vertices arrive in draw order.
        renderer.render(npc, 0f, 1f, PoseStack(), MultiBufferSource { recorder }, 0)

        // The head cube (the second cube drawn, after the body) is 8 px tall above its pivot: its
        // centre sits 4 px up along the head's up axis, which tilts forward as the head looks down.
        val head = recorder.positions.subList(24, 48)
        val centre = head.fold(Vector3f()) { sum, p -> sum.add(p) }.div(head.size.toFloat())
        // The offset is taken from the head's world pivot, so the body's position drops out.
        val offset = centre.sub(animatable.modelController.model!!.pose.getBonePose("head").getWorldBonePivot())
        val yaw = Math.toRadians(40.0)
        val pitch = Math.toRadians(30.0)
        // 4 px is 0.25 block. At yaw 40 and pitch 30, the up axis is about (-0.321, 0.866, 0.383),
        // so the offset should be about (-0.080, 0.217, 0.096).
        val up = Vector3f((-sin(yaw) * sin(pitch)).toFloat(), cos(pitch).toFloat(), (cos(yaw) * sin(pitch)).toFloat()).mul(0.25f)
        // The idle's body sway (2 degrees at most) moves the centre by less than 0.01.
        assertEquals(up.x, offset.x, 0.01f)
        assertEquals(up.y, offset.y, 0.01f)
        assertEquals(up.z, offset.z, 0.01f)
    }
}
