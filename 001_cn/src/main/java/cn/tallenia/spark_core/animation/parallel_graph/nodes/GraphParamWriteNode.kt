/*
 * Turns its input into parameter-write commands during the update pass. In single mode the value
 * goes to the parameter named by `name`; in map mode each selected map entry becomes its own
 * write. Commands go to the update context's command sink, and the node also returns what it wrote
 * so downstream nodes can chain on it.
 */
package cn.tallenia.spark_core.animation.parallel_graph.nodes

import cn.tallenia.spark_core.animation.parallel_graph.DataType
import cn.tallenia.spark_core.animation.parallel_graph.data.NodeOutput
import cn.tallenia.spark_core.animation.parallel_graph.definition.PortDefinition
import cn.tallenia.spark_core.animation.parallel_graph.execution.GraphCommand
import cn.tallenia.spark_core.animation.parallel_graph.execution.GraphContext
import cn.tallenia.spark_core.animation.parallel_graph.execution.UpdateContext
import cn.tallenia.spark_core.animation.parallel_graph.instance.NodeCapability
import cn.tallenia.spark_core.animation.parallel_graph.instance.NodeInstance

/**
 * 图参数写回节点。
 *
 * 单参数模式：输入端口是值，`name` 是参数名。
 * 多参数模式：输入端口是 Map，把 Map 中的键值批量写回参数表。
 */
class GraphParamWriteNode : NodeInstance() {

    override val capabilities = setOf(NodeCapability.UPDATE_COMMAND)

    override fun onEvaluate(context: GraphContext): NodeOutput {
        // The plain evaluate pass has no command sink, so nothing is written and an empty map is
        // returned.
        return NodeOutput.fromAny(emptyMap<String, Any>())
    }

    override fun onUpdateEvaluate(context: GraphContext, updateContext: UpdateContext): NodeOutput {
        val sink = updateContext.commandSink
        val input = UpdateNodeSupport.readAny(getInputOrNull("value"))
            ?: getParameter("value", context)
        // `names` may be a list or a comma string; for example "a, b," becomes [a, b]. Any other
        // type means no filter.
        val names = when (val raw = getParameter("names", context)) {
            is List<*> -> raw.map { it.toString() }
            is String -> raw.split(",").map { it.trim() }.filter { it.isNotEmpty() }
            else -> emptyList()
        }

        if (input is Map<*, *>) {
            // Keys are turned into strings, so two keys with the same text keep only the later
            // value.
            val map = input.entries.associate { it.key.toString() to it.value }
            // A listed name that is absent from the map is still emitted, with null as its value.
            val keys = names.ifEmpty { map.keys.toList() }
            keys.forEach { key ->
                sink.emit(GraphCommand.WriteParameter(key, map[key]))
            }
            return NodeOutput.fromAny(map)
        }

        val name = UpdateNodeSupport.coerceString(getParameter("name", context))
        // An empty name drops the write but still passes the input through.
        if (name.isNotEmpty()) {
            sink.emit(GraphCommand.WriteParameter(name, input))
        }
        return NodeOutput.fromAny(input)
    }

    companion object {
        val INPUT_PORTS = listOf(
            PortDefinition("value", DataType.ANY, false)
        )

        val OUTPUT_PORTS = listOf(
            PortDefinition("value", DataType.ANY, false)
        )
    }
}
