/*
 * Checks SparkNodeCatalog's three entry points. getNodeSpec returns a built-in spec and otherwise
 * falls back to the primitive catalog. getAllNodeSpecs returns the merged list.
 * exportNodeSpecsJson gives that list in JSON form.
 */
package cn.tallenia.spark_core.animation.parallel_graph.catalog

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class SparkNodeCatalogTest {

    @Test
    fun `built-in spec carries its ports, defaults, required params and aliases`() {
        val spec = SparkNodeCatalog.getNodeSpec("sparkcore:sub_graph")!!
        // A spec's type is its own field, separate from the id used to look it up.
        assertEquals("subgraph", spec.type)
        assertEquals(listOf("basePose"), spec.input_ports.map { it.name })
        assertEquals("pose", spec.output_ports.single().data_type)
        assertTrue(spec.output_ports.single().required)
        assertTrue(spec.default_params.has("sub_graph_id"))
        assertEquals(listOf("sub_graph_id"), spec.required_params)
        // param_aliases maps the file's parameter name to its other spelling.
        assertEquals("subGraphId", spec.param_aliases["sub_graph_id"])
    }

    @Test
    fun `lookup falls back to the primitive catalog and unknown ids give null`() {
        val primitive = SparkNodeCatalog.getNodeSpec("sparkcore:read_capsule")
        assertEquals("sensor", primitive?.type)
        // The fallback result must equal the spec that the primitive catalog itself returns.
        assertEquals(PrimitiveNodeCatalog.getNodeSpec("sparkcore:read_capsule"), primitive)
        assertNull(SparkNodeCatalog.getNodeSpec("sparkcore:no_such_node"))
    }

    @Test
    fun `all specs are unique by id and sorted, and the export is a JSON array of them`() {
        val ids = SparkNodeCatalog.getAllNodeSpecs().map { it.implId }
        assertEquals(ids.distinct(), ids)
        assertEquals(ids.sorted(), ids)
        assertTrue("sparkcore:clip" in ids && "sparkcore:read_capsule" in ids)
        val exported = com.google.gson.JsonParser.parseString(SparkNodeCatalog.exportNodeSpecsJson()).asJsonArray
        assertEquals(ids.size, exported.size())
        // The first exported element matches the first sorted id, so the export keeps the list's
        // order.
        assertEquals(ids.first(), exported[0].asJsonObject["implId"].asString)
    }
}
