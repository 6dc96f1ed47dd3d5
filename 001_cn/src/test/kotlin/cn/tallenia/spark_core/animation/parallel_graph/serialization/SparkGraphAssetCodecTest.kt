/*
 * Tests the spark_graph codec. It checks decoding of the JSON envelope into a graph definition,
 * writing back to a blueprint that decodes to the same graph, and the load errors. Every test
 * starts from the shared envelope string, either as is or after a string replace that inserts or
 * changes one field. Editing the envelope therefore affects all four tests. Each decode call
 * passes null as its first argument.
 */
package cn.tallenia.spark_core.animation.parallel_graph.serialization

import cn.tallenia.spark_core.animation.parallel_graph.NodeType
import cn.tallenia.spark_core.animation.parallel_graph.ParallelismMode
import cn.tallenia.spark_core.animation.parallel_graph.definition.ConnectionDefinition
import cn.tallenia.spark_core.animation.parallel_graph.definition.ParameterType
import cn.tallenia.spark_core.animation.parallel_graph.definition.PortReference
import com.google.gson.JsonParser
import net.minecraft.resources.ResourceLocation
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class SparkGraphAssetCodecTest {

    /**
     * Has two execution nodes and no connections list. The only link is the output node's inputs
     * entry, which points at child's pose socket. The sub graph keeps an empty sub_graph_id next
     * to subGraphId so the alias rule can be checked. ui.nodes carries one editor position.
     */
    private val envelope = """
        {"asset_type":"spark_graph","asset_id":"test:walk","skeleton_id":"test:humanoid",
         "parameters":{"speed":{"type":"float","default":0.5}},
         "execution":[
           {"id":"child","type":"sparkcore:sub_graph","spark_node_type":"sub_graph",
            "output_ports":[{"name":"pose","data_type":"pose"}],
            "default_params":{"sub_graph_id":"","subGraphId":"test:child"}},
           {"id":"out","type":"sparkcore:final_pose","spark_node_type":"output",
            "input_ports":[{"name":"inputPose","data_type":"pose"}],
            "output_ports":[{"name":"pose","data_type":"pose"}],
            "inputs":{"inputPose":{"type":"link","nodeId":"child","socket":"pose"}}}],
         "ui":{"nodes":[{"id":"out","x":120,"y":40}]}}
    """.trimIndent()

    @Test
    fun `a spark_graph file decodes to nodes, links, parameters and the inferred output`() {
        val def = SparkGraphAssetCodec.decode(null, JsonParser.parseString(envelope))
        assertEquals(ResourceLocation.parse("test:walk"), def.id)
        assertEquals(ResourceLocation.parse("test:humanoid"), def.skeletonId)
        // Node types come from spark_node_type: sub_graph gives SUBGRAPH and output gives OUTPUT.
        assertEquals(listOf(NodeType.SUBGRAPH, NodeType.OUTPUT), def.nodes.map { it.type })
        // The link written inside the output node's inputs is expected back as a connection from
        // child.pose to out.inputPose.
        assertEquals(listOf(ConnectionDefinition("child", "pose", "out", "inputPose")), def.connections)
        // The envelope names no output port, so the test expects the output node's pose port to be
        // inferred.
        assertEquals(PortReference("out", "pose"), def.outputPort)
        assertEquals(ParameterType.FLOAT, def.parameters.getValue("speed").type)
        // The envelope gives no parallelism, so AUTO is expected as the default.
        assertEquals(ParallelismMode.AUTO, def.parallelism)
        assertEquals(120f, def.editor?.nodePositions?.get("out")?.x)
        // The catalog alias wins over a canonical value still at its default, and both names carry it.
        val params = def.nodes.first().defaultParams
        assertEquals("test:child", params.getValue("sub_graph_id").asString("?"))
        assertEquals("test:child", params.getValue("subGraphId").asString("?"))
    }

    @Test
    fun `a spark_graph file's action slot groups are read`() {
        // Inserts action_slot_groups as a sibling key just before "ui". This relies on the
        // envelope containing the text "ui":{ exactly once.
        val withSlots = envelope.replace("\"ui\":{", "\"action_slot_groups\":[{\"id\":\"upper\",\"slots\":[{\"id\":\"attack\"}]}],\"ui\":{")
        val def = SparkGraphAssetCodec.decode(null, JsonParser.parseString(withSlots))
        assertEquals(listOf("upper" to listOf("attack")), def.actionSlots.groups.map { group -> group.id to group.slots.map { it.id } })
    }

    @Test
    fun `the written blueprint reads back as the same graph`() {
        val def = SparkGraphAssetCodec.decode(null, JsonParser.parseString(envelope))
        val written = SparkGraphAssetCodec.encode(def)
        // The encoded form is an animation blueprint, and decode accepts it as well as the
        // envelope.
        assertTrue(ForMcBlueprintGraphCodec.isAnimationBlueprint(written))
        val back = SparkGraphAssetCodec.decode(null, written)
        assertEquals(def.id, back.id)
        assertEquals(def.skeletonId, back.skeletonId)
        // The round trip is compared on ids, impl ids, connections, output port and parameter
        // names only. Parameter values, node params and editor positions are not compared.
        assertEquals(def.nodes.map { it.id to it.implId }, back.nodes.map { it.id to it.implId })
        assertEquals(def.connections, back.connections)
        assertEquals(def.outputPort, back.outputPort)
        assertEquals(def.parameters.keys, back.parameters.keys)
    }

    @Test
    fun `files that are not a graph, or have no output, fail to load`() {
        assertThrows(GraphLoadException::class.java) {
            SparkGraphAssetCodec.decode(null, JsonParser.parseString("""{"asset_type":"something_else"}"""))
        }
        // Turning the only output node into a blend leaves no node to infer an output from, so
        // decode must throw.
        val noOutput = envelope.replace("\"spark_node_type\":\"output\"", "\"spark_node_type\":\"blend\"")
        assertThrows(GraphLoadException::class.java) {
            SparkGraphAssetCodec.decode(null, JsonParser.parseString(noOutput))
        }
    }
}
