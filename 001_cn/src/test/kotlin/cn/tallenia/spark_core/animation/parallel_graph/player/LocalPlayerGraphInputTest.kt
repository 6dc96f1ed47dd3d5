/*
 * Decodes a graph asset from JSON whose two graph_param_write nodes copy the input snapshot's
 * forwardAxis and right into the float parameters test.forward and test.right. The graph is bound
 * to the client's local player, which is given a saved Input. Two animation ticks then run and the
 * parameters are read back. One host serves the whole class: it is started once before all tests
 * and stopped once after them.
 */
package cn.tallenia.spark_core.animation.parallel_graph.player

import cn.tallenia.spark_core.animation.IEntityAnimatable
import cn.tallenia.spark_core.animation.model.ModelIndex
import cn.tallenia.spark_core.animation.parallel_graph.integration.GraphAnimControllerBinding
import cn.tallenia.spark_core.animation.parallel_graph.registry.GraphRegistry
import cn.tallenia.spark_core.animation.parallel_graph.serialization.SparkGraphAssetCodec
import cn.tallenia.spark_core.entity.player.ILocalPlayerPatch
import com.google.gson.JsonParser
import net.minecraft.client.Minecraft
import net.minecraft.client.player.Input
import net.minecraft.resources.ResourceLocation
import net.neoforged.fml.loading.StandInServer
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.nio.file.Files

/** The local player's movement input reaches its graph as the context's input snapshot (`\$input.*`). */
class LocalPlayerGraphInputTest {
    companion object {
        private lateinit var host: StandInServer

        @BeforeAll
        @JvmStatic
        fun start() {
            // Points the game directory at a fresh temporary directory before the host starts.
            System.setProperty("dbe.gameDir", Files.createTempDirectory("spark-local-input").toString())
            host = StandInServer(true, PrintStream(ByteArrayOutputStream())).apply { start() }
        }

        @AfterAll
        @JvmStatic
        fun stop() = host.stop()
    }

    @Test
    fun `the local player's held input is what the graph's input bindings read`() {
        // In the raw string ${'$'} yields a literal "$", giving references such as
        // "$input.forwardAxis" in the default params.
        val graph = SparkGraphAssetCodec.decode(
            null,
            JsonParser.parseString(
                """{"asset_type":"spark_graph","asset_id":"test:local_input","ui":{},
                    "parameters":{"test.forward":{"type":"float"},"test.right":{"type":"float"}},
                    "execution":[{"id":"out","type":"sparkcore:final_pose","spark_node_type":"output",
                      "input_ports":[{"name":"inputPose","data_type":"pose"}],"output_ports":[{"name":"pose","data_type":"pose"}]},
                      {"id":"forward","type":"sparkcore:graph_param_write","spark_node_type":"output",
                      "output_ports":[{"name":"result","data_type":"any"}],
                      "default_params":{"name":"test.forward","value":"${'$'}input.forwardAxis"}},
                      {"id":"right","type":"sparkcore:graph_param_write","spark_node_type":"output",
                      "output_ports":[{"name":"result","data_type":"any"}],
                      "default_params":{"name":"test.right","value":"${'$'}input.right"}}]}"""
            ),
        )
        GraphRegistry.register(graph)
        val local = Minecraft.getInstance().player!!
        // The casts throw unless the local player's class implements IEntityAnimatable and
        // ILocalPlayerPatch.
        val animatable = local as IEntityAnimatable<*>
        animatable.modelController.setModel(ModelIndex("entity", ResourceLocation.parse("test:player")))
        assertTrue(GraphAnimControllerBinding.bindExplicitGraph(animatable, graph.id))
        (local as ILocalPlayerPatch).savedInput = Input().apply {
            forwardImpulse = 1f
            leftImpulse = -0.5f
            up = true
            right = true
        }

        repeat(2) { animatable.animController.physTick() }

        val controller = animatable.animController.graphAnimController!!
        assertEquals(1f, controller.getGraphParameter("test.forward"))
        // The held right flag reads as 1, even though leftImpulse is -0.5.
        assertEquals(1f, controller.getGraphParameter("test.right"))
    }
}
