/*
 * Looks up one value in a map or list by key and falls back to a default value. For each of table,
 * key and default, a connected input takes priority over the node parameter.
 */
package cn.tallenia.spark_core.animation.parallel_graph.nodes

import cn.tallenia.spark_core.animation.parallel_graph.DataType
import cn.tallenia.spark_core.animation.parallel_graph.data.NodeOutput
import cn.tallenia.spark_core.animation.parallel_graph.definition.PortDefinition
import cn.tallenia.spark_core.animation.parallel_graph.execution.GraphContext
import cn.tallenia.spark_core.animation.parallel_graph.instance.NodeInstance

/**
 * 以 key 从 map/list 中取值。
 */
class TableGetNode : NodeInstance() {

    override fun onEvaluate(context: GraphContext): NodeOutput {
        val table = UpdateNodeSupport.readAny(getInputOrNull("table")) ?: getParameter("table", context)
        val key = UpdateNodeSupport.readAny(getInputOrNull("key")) ?: getParameter("key", context)
        val default = UpdateNodeSupport.readAny(getInputOrNull("default")) ?: getParameter("default", context)
        val result = when (table) {
            is Map<*, *> -> table[key?.toString()] ?: default
            is List<*> -> key?.toString()?.toIntOrNull()?.let { table.getOrNull(it) } ?: default
            else -> default
        }
        return NodeOutput.fromAny(result)
    }

    companion object {
        val INPUT_PORTS = listOf(
            PortDefinition("table", DataType.ANY, isRequired = false),
            PortDefinition("key", DataType.ANY, isRequired = false),
            PortDefinition("default", DataType.ANY, isRequired = false),
        )
        val OUTPUT_PORTS = listOf(
            PortDefinition("value", DataType.ANY, isRequired = false),
        )
    }
}
