package cn.tallenia.spark_core.animation.parallel_graph.nodes

import cn.tallenia.spark_core.animation.parallel_graph.DataType
import cn.tallenia.spark_core.animation.parallel_graph.data.NodeOutput
import cn.tallenia.spark_core.animation.parallel_graph.definition.PortDefinition
import cn.tallenia.spark_core.animation.parallel_graph.execution.GraphContext
import cn.tallenia.spark_core.animation.parallel_graph.instance.NodeInstance

/**
 * List first item read.
 *
 * Notes:
 * - Outputs the first item of `items`, or `fallback` when the list is empty or the first item is null.
 * Performance:
 * - Pure Ready-stage list read.
 */
open class ListFirstNode : NodeInstance() {
    companion object {
        val INPUT_PORTS = listOf(
            PortDefinition(name = "items", dataType = DataType.ANY, false),
            PortDefinition(name = "fallback", dataType = DataType.ANY, false)
        )

        val OUTPUT_PORTS = listOf(
            PortDefinition(name = "value", dataType = DataType.ANY, false)
        )
    }

    override fun onEvaluate(context: GraphContext): NodeOutput {
        val items = UpdateNodeSupport.asList(getInputOrNull("items"))
        // A connected `fallback` input overrides the `fallback` parameter.
        val fallback = UpdateNodeSupport.readAny(getInputOrNull("fallback")) ?: getParameter("fallback", context)
        // A null first item also selects the fallback, just like an empty list does, and the rest
        // of the list is never searched.
        val selected = items.firstOrNull() ?: fallback
        return NodeOutput.fromAny(selected)
    }
}
