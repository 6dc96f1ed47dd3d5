/*
 * Sorts a list input into a new list, reading the sort mode, map key and direction from
 * parameters. Each element is paired with its index so that ties resolve by position, and the
 * sorted values are wrapped as the node output.
 */
package cn.tallenia.spark_core.animation.parallel_graph.nodes

import cn.tallenia.spark_core.animation.parallel_graph.DataType
import cn.tallenia.spark_core.animation.parallel_graph.data.NodeOutput
import cn.tallenia.spark_core.animation.parallel_graph.definition.PortDefinition
import cn.tallenia.spark_core.animation.parallel_graph.execution.GraphContext
import cn.tallenia.spark_core.animation.parallel_graph.instance.NodeInstance

open class ListSortNode : NodeInstance() {
    override fun onEvaluate(context: GraphContext): NodeOutput {
        val items = UpdateNodeSupport.asList(getInputOrNull("items"))
        // The mode is upper-cased, so the parameter's case does not matter, and the map-key
        // numeric mode is the default.
        val mode = getStringParameter("mode", "MAP_KEY_NUMERIC", context).uppercase()
        val key = getStringParameter("key", "", context)
        val descending = getBooleanParameter("descending", false, context)

        val sortedItems = items.withIndex().sortedWith(Comparator { left, right ->
            val leftValue = extractSortValue(left.value, mode, key)
            val rightValue = extractSortValue(right.value, mode, key)
            // A null result from compareValues counts as a tie, so the pair keeps its input order.
            val comparison = UpdateNodeSupport.compareValues(leftValue, rightValue) ?: 0
            // Equal values fall back to their original position
            val stable = if (comparison == 0) left.index.compareTo(right.index) else comparison
            // Negation also flips the index tie-break, so equal items come out in reverse input
            // order when descending: tied a (index 0) and b (index 1) sort as b, a.
            if (descending) -stable else stable
        }).map { it.value }

        return NodeOutput.fromAny(sortedItems)
    }

    private fun extractSortValue(item: Any?, mode: String, key: String): Any? {
        // Both map-key modes read the same entry, and a non-map item or a missing key yields null.
        // Any other mode compares the item itself.
        return when (mode) {
            "MAP_KEY_STRING",
            "MAP_KEY_NUMERIC" -> (item as? Map<*, *>)?.get(key)
            else -> item
        }
    }

    companion object {
        val INPUT_PORTS: List<PortDefinition> = listOf(
            PortDefinition("items", DataType.ANY, false)
        )

        val OUTPUT_PORTS: List<PortDefinition> = listOf(
            PortDefinition("items", DataType.ANY, false)
        )
    }
}
