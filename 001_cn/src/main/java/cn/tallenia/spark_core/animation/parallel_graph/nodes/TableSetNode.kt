/*
 * Produces a copy of a map or list with one entry set, and leaves the incoming container
 * untouched. Each of table, key and value comes from its connected input when that input reads
 * non-null, otherwise from the node parameter of the same name. Maps are rebuilt with string keys,
 * lists get a numeric index set, and anything else becomes a new one-entry map. The single output
 * port carries the resulting container.
 */
package cn.tallenia.spark_core.animation.parallel_graph.nodes

import cn.tallenia.spark_core.animation.parallel_graph.DataType
import cn.tallenia.spark_core.animation.parallel_graph.data.NodeOutput
import cn.tallenia.spark_core.animation.parallel_graph.definition.PortDefinition
import cn.tallenia.spark_core.animation.parallel_graph.execution.GraphContext
import cn.tallenia.spark_core.animation.parallel_graph.instance.NodeInstance

class TableSetNode : NodeInstance() {

    override fun onEvaluate(context: GraphContext): NodeOutput {
        // The input wins over the parameter only when readAny gives non-null, so a connected input
        // that yields null falls through to the parameter.
        val containerValue = UpdateNodeSupport.readAny(getInputOrNull("table")) ?: getParameter("table", context)
        val keyValue = UpdateNodeSupport.readAny(getInputOrNull("key")) ?: getParameter("key", context)
        val valueValue = UpdateNodeSupport.readAny(getInputOrNull("value")) ?: getParameter("value", context)
        val resultValue: Any? = when (containerValue) {
            is Map<*, *> -> linkedMapOf<String, Any?>().also { result ->
                containerValue.forEach { (key, value) -> result[key.toString()] = value }
                // A null key leaves the copied map unchanged rather than writing an entry.
                keyValue?.let { result[it.toString()] = valueValue }
            }
            is List<*> -> ArrayList<Any?>().also {
                it.addAll(containerValue)
                // A key that does not parse as an Int, such as "x" or "1.5", leaves the list copy
                // as it was.
                val index = keyValue?.toString()?.toIntOrNull()
                if (index != null) {
                    // Pad with nulls so the index is addressable
                    while (it.size <= index) it += null
                    it[index] = valueValue
                }
            }
            else -> linkedMapOf<String, Any?>().also { result ->
                result[keyValue?.toString().orEmpty()] = valueValue
            }
        }
        return NodeOutput.fromAny(resultValue)
    }

    companion object {
        val INPUT_PORTS = listOf(
            PortDefinition("table", DataType.ANY, false),
            PortDefinition("key", DataType.ANY, false),
            PortDefinition("value", DataType.ANY, false),
        )

        val OUTPUT_PORTS = listOf(
            PortDefinition("table", DataType.ANY, false),
        )
    }
}
