/*
 * Drives ParallelGraphModule through one start-read-finish cycle per pack, the order the loader
 * uses, and inspects GraphRegistry after each cycle. A graph file is registered with a pack
 * source. The same file with other content replaces it. A pack without the file removes it. The
 * same module instance is reused across the three loads.
 */
package cn.tallenia.spark_core.pack.modules

import cn.tallenia.spark_core.animation.parallel_graph.registry.GraphRegistry
import cn.tallenia.spark_core.animation.parallel_graph.registry.GraphRegistryMetadata
import cn.tallenia.spark_core.pack.SparkPackResourceLoader
import cn.tallenia.spark_core.pack.graph.SparkPackage
import net.minecraft.resources.ResourceLocation
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class ParallelGraphModuleTest {

    private val id = ResourceLocation.parse("packtest:walk")

    /**
     * A minimal graph: a clip source node whose pose output links into the final_pose output node.
     * Only the skeleton id varies, so a replacement is visible.
     */
    private fun graphJson(skeleton: String) = """
        {"asset_type":"spark_graph","asset_id":"packtest:walk","skeleton_id":"$skeleton",
         "execution":[
           {"id":"clip","type":"sparkcore:clip","spark_node_type":"source",
            "output_ports":[{"name":"pose","data_type":"pose"}],"default_params":{"animation_name":"walk"}},
           {"id":"out","type":"sparkcore:final_pose","spark_node_type":"output",
            "input_ports":[{"name":"inputPose","data_type":"pose"}],"output_ports":[{"name":"pose","data_type":"pose"}],
            "inputs":{"inputPose":{"type":"link","nodeId":"clip","socket":"pose"}}}],
         "ui":{}}
    """.trimIndent()

    /**
     * Each named graph becomes the entry "spark_graphs/<name>" of a packtest package built from
     * text, without folders on disk.
     */
    private fun pack(vararg graphs: Pair<String, String>): SparkPackage = SparkPackResourceLoader.build(
        "packtest",
        """{"id":"packtest"}""",
        graphs.associate { (name, json) -> "spark_graphs/$name" to json.toByteArray() },
    )

    /** Reads a pack the way SparkPackLoader.readPackageContent does for one module. */
    private fun load(module: ParallelGraphModule, pack: SparkPackage) {
        // Registry changes are checked only after onFinish, so the whole cycle must run.
        module.onStart(false)
        pack.entries[module.id].orEmpty().forEach { (path, content) ->
            val segments = path.split('/')
            // The last path segment is the file name and the rest are folders, e.g. "walk.json"
            // gives no folders.
            module.read(segments.dropLast(1), segments.last(), content, pack, false)
        }
        module.onFinish(false)
    }

    @Test
    fun `a graph file in a pack is read, registered and replaced when the file changes`() {
        val module = ParallelGraphModule()
        load(module, pack("walk.json" to graphJson("packtest:humanoid")))
        assertEquals(ResourceLocation.parse("packtest:humanoid"), GraphRegistry.get(id)?.skeletonId)
        assertTrue(GraphRegistryMetadata.getSource(id) is GraphRegistryMetadata.GraphSource.Pack)

        load(module, pack("walk.json" to graphJson("packtest:other")))
        assertEquals(ResourceLocation.parse("packtest:other"), GraphRegistry.get(id)?.skeletonId)

        // An empty pack ends the cycle without the graph, which must take it out of the registry.
        load(module, pack())
        assertFalse(GraphRegistry.contains(id))
    }
}
