/*
 * Tests the shared graph registry through its public calls. A pack reload replaces only the graphs
 * that packs supplied, and graphs registered from code stay. A model looks up its graph by
 * explicit binding first, then by a metadata model index, then by skeleton. The registry is one
 * global object, so graphs registered in one test stay visible in the other. Every id here uses
 * the registrytest namespace.
 */
package cn.tallenia.spark_core.animation.parallel_graph.registry

import cn.tallenia.spark_core.animation.model.ModelIndex
import cn.tallenia.spark_core.animation.parallel_graph.NodeType
import cn.tallenia.spark_core.animation.parallel_graph.definition.NodeDefinition
import cn.tallenia.spark_core.animation.parallel_graph.definition.ParallelGraphDefinition
import cn.tallenia.spark_core.animation.parallel_graph.definition.PortReference
import net.minecraft.resources.ResourceLocation
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Test

class GraphRegistryTest {

    /**
     * Builds a minimal valid graph: one output node, which is also the output port, and no
     * connections. Metadata always holds marker, so two versions of one id can be told apart. It
     * holds model_index only when one is given; modelIndex "[player]registrytest:villager" yields
     * {marker="", model_index="[player]registrytest:villager"}.
     */
    private fun graph(id: String, skeleton: String? = null, marker: String = "", modelIndex: String? = null) = ParallelGraphDefinition(
        id = ResourceLocation.parse(id),
        skeletonId = skeleton?.let(ResourceLocation::parse),
        nodes = listOf(NodeDefinition("out", NodeType.OUTPUT, "sparkcore:final_pose")),
        connections = emptyList(),
        outputPort = PortReference("out", "pose"),
        metadata = mapOf("marker" to marker) + listOfNotNull(modelIndex?.let { "model_index" to it }),
    )

    @Test
    fun `a pack reload replaces its graphs and drops the ones no longer supplied`() {
        val kept = graph("registrytest:kept")
        GraphRegistry.register(graph("registrytest:code"))
        // The first argument lists the ids the previous pack snapshot supplied. It is empty on
        // this first load, so nothing is dropped yet.
        GraphRegistry.replacePackSnapshot(emptySet(), listOf(kept, graph("registrytest:dropped")))
        val newer = graph("registrytest:kept", marker = "v2")
        // Both earlier pack ids are named as the old snapshot, but only the newer kept comes back.
        // The test expects dropped to be removed and kept to be replaced.
        GraphRegistry.replacePackSnapshot(
            setOf(ResourceLocation.parse("registrytest:kept"), ResourceLocation.parse("registrytest:dropped")),
            listOf(newer),
        )
        // assertSame expects the very instance handed to the registry, not an equal copy.
        assertSame(newer, GraphRegistry.get(ResourceLocation.parse("registrytest:kept")))
        assertFalse(GraphRegistry.contains(ResourceLocation.parse("registrytest:dropped")))
        // A graph registered by code is not part of the pack snapshot and stays.
        assertEquals("", GraphRegistry.get(ResourceLocation.parse("registrytest:code"))?.metadata?.get("marker"))
        val ids = GraphRegistry.getAllGraphIds().map { it.toString() }
        // The test expects getAllGraphIds to be sorted by string form, whatever graphs other tests
        // have left behind.
        assertEquals(ids.sorted(), ids)
    }

    @Test
    fun `a model finds its bound graph first, then the graph naming its model index, else the graph of its skeleton`() {
        val model = ModelIndex("entity", ResourceLocation.parse("registrytest:villager"))
        val bySkeleton = graph("registrytest:villager_default", skeleton = "registrytest:villager")
        val bound = graph("registrytest:villager_custom")
        GraphRegistry.register(bySkeleton)
        GraphRegistry.register(bound)
        // No binding exists yet, so the graph whose skeletonId equals the model's location is
        // found.
        assertSame(bySkeleton, GraphRegistry.findGraphFor(model))
        GraphRegistry.bindModel(model, bound.id)
        assertSame(bound, GraphRegistry.findGraphFor(model))
        GraphRegistry.unbindModel(model)
        assertSame(bySkeleton, GraphRegistry.findGraphFor(model))
        // A binding to a graph that is not registered falls back to the skeleton match.
        GraphRegistry.bindModel(model, ResourceLocation.parse("registrytest:missing"))
        assertSame(bySkeleton, GraphRegistry.findGraphFor(model))
        // No graph names this skeleton or binds this model, so the lookup gives null.
        assertNull(GraphRegistry.findGraphFor(ModelIndex("entity", ResourceLocation.parse("registrytest:nobody"))))
        // A graph whose metadata.model_index names the model (type included) wins over the skeleton match.
        val byIndex = graph("registrytest:villager_player", skeleton = "registrytest:other", modelIndex = "[player]registrytest:villager")
        GraphRegistry.register(byIndex)
        assertSame(byIndex, GraphRegistry.findGraphFor(ModelIndex("player", ResourceLocation.parse("registrytest:villager"))))
        // The entity-typed model with the same location still gets the skeleton match, because the
        // model index names the player type.
        assertSame(bySkeleton, GraphRegistry.findGraphFor(model))
    }
}
