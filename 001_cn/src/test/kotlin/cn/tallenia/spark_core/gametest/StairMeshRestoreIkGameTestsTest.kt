package cn.tallenia.spark_core.gametest

import cn.tallenia.spark_core.animation.model.ModelIndex
import cn.tallenia.spark_core.animation.model.origin.OModel
import cn.tallenia.spark_core.animation.parallel_graph.registry.GraphRegistry
import cn.tallenia.spark_core.animation.parallel_graph.serialization.GraphDefinitionParser
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import net.minecraft.resources.ResourceLocation
import net.neoforged.fml.loading.StandInServer
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.nio.file.Files

/**
 * `/test runall` on the started host runs spark_core's stair IK game test: the built-in player
 * graph's step-up path takes the body over the slab edge as a root-motion takeover, and the mesh
 * recovery follows it, so every check of the test passes.
 */
class StairMeshRestoreIkGameTestsTest {
    @Test
    fun `the stair game test passes`() {
        // The game directory property is set before start, so the host works in a new, empty
        // temporary directory.
        System.setProperty("dbe.gameDir", Files.createTempDirectory("dbe-gametest").toString())
        // Host output goes to an in-memory stream and is discarded.
        val host = StandInServer(false, PrintStream(ByteArrayOutputStream())).apply { start() }
        try {
            // Results are strings of the form Class.method: status, and the prefix filter drops
            // every other game test.
            val results = host.runGameTests().filter { it.startsWith("StairMeshRestoreIkGameTests.") }
            assertEquals(listOf("StairMeshRestoreIkGameTests.fastMeshRestoreFrontLegIkDiagnostics: passed"), results)
        } finally {
            host.stop()
        }
    }

    @Test
    fun `with a pack graph's LegIK nodes the locked feet keep to the steps`() {
        System.setProperty("dbe.gameDir", Files.createTempDirectory("dbe-gametest").toString())
        val host = StandInServer(false, PrintStream(ByteArrayOutputStream())).apply { start() }
        try {
            // The pack replaces the built-in player graph with one whose pose runs through a LegIK
            // node per leg, and the player model has the legs those nodes solve.
            val graph = JsonParser.parseString(javaClass.getResource("/spark_core/builtin/spark_graphs/player_layered_locomotion.json")!!.readText()).asJsonObject
            val nodes = graph.getAsJsonArray("execution")
            // Builds one leg_ik modifier node. Its chain names that side's thigh, calf and foot
            // bones, and its inputPose links to the pose output of the node named by from.
            fun legIk(side: String, from: String) = JsonParser.parseString(
                """{"id":"ik_$side","type":"sparkcore:leg_ik","spark_node_type":"modifier",
                  "input_ports":[{"name":"inputPose","data_type":"pose"}],"output_ports":[{"name":"pose","data_type":"pose"}],
                  "default_params":{"chain":"${side}_thigh,${side}_calf,${side}_foot","legSide":"$side"},
                  "inputs":{"inputPose":{"type":"link","nodeId":"$from","socket":"pose"}}}""",
            )
            // Chains the pose from root_motion to ik_left to ik_right. The out node is then
            // relinked to ik_right, so both solvers act on the final pose.
            nodes.add(legIk("left", "root_motion"))
            nodes.add(legIk("right", "ik_left"))
            nodes.map { it as JsonObject }.first { it["id"].asString == "out" }
                .getAsJsonObject("inputs").getAsJsonObject("inputPose").addProperty("nodeId", "ik_right")
            // Registering the parsed graph puts the pack's version in place of the built-in player
            // graph before the game tests run.
            GraphRegistry.register(GraphDefinitionParser.parse(null, graph))
            // Each leg gets a thigh, calf and foot bone, parented in that order, with pivots going
            // down from y 12 to 6 to 0. This lets the chain names in the LegIK nodes resolve on
            // the steve model.
            OModel.ORIGINS[ModelIndex("entity", ResourceLocation.withDefaultNamespace("steve"))] = OModel.parse(
                """{"minecraft:geometry":[{"bones":[{"name":"root","pivot":[0,0,0]},
                  {"name":"left_thigh","parent":"root","pivot":[2,12,0]},{"name":"left_calf","parent":"left_thigh","pivot":[2,6,-1]},
                  {"name":"left_foot","parent":"left_calf","pivot":[2,0,0]},
                  {"name":"right_thigh","parent":"root","pivot":[-2,12,0]},{"name":"right_calf","parent":"right_thigh","pivot":[-2,6,-1]},
                  {"name":"right_foot","parent":"right_calf","pivot":[-2,0,0]}]}]}""",
            )
            val results = host.runGameTests().filter { it.startsWith("StairMeshRestoreIkGameTests.") }
            assertEquals(listOf("StairMeshRestoreIkGameTests.fastMeshRestoreFrontLegIkDiagnostics: passed"), results)
        } finally {
            host.stop()
        }
    }
}
