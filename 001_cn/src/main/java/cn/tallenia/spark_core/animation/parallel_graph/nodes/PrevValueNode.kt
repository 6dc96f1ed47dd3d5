/*
 * Tracks one value across update ticks so a graph can read what an input held on the previous
 * tick. On each update evaluation the node reads its stored slot, overwrites it with the current
 * value and emits both; plain evaluation emits an empty map.
 */
package cn.tallenia.spark_core.animation.parallel_graph.nodes

import cn.tallenia.spark_core.animation.parallel_graph.DataType
import cn.tallenia.spark_core.animation.parallel_graph.data.NodeOutput
import cn.tallenia.spark_core.animation.parallel_graph.definition.PortDefinition
import cn.tallenia.spark_core.animation.parallel_graph.execution.GraphContext
import cn.tallenia.spark_core.animation.parallel_graph.execution.UpdateContext
import cn.tallenia.spark_core.animation.parallel_graph.instance.NodeCapability
import cn.tallenia.spark_core.animation.parallel_graph.instance.NodeInstance

class PrevValueNode : NodeInstance() {

    override val capabilities: Set<NodeCapability> = setOf(NodeCapability.UPDATE_STATEFUL)

    override fun onEvaluate(context: GraphContext): NodeOutput = NodeOutput.fromAny(emptyMap<String, Any?>())

    override fun onUpdateEvaluate(context: GraphContext, updateContext: UpdateContext): NodeOutput {
        // The slot name joins the node id with the "key" parameter (default "value"), e.g. node n1
        // with no key gives prev_value:n1:value.
        val key = "prev_value:${id}:${UpdateNodeSupport.coerceString(getParameter("key", context), "value")}"
        // A connected input is used first; a null input falls back to the parameter of the same
        // name.
        val reset = UpdateNodeSupport.coerceBoolean(UpdateNodeSupport.readAny(getInputOrNull("reset")) ?: getParameter("reset", context))
        val currentValue = UpdateNodeSupport.readAny(getInputOrNull("value")) ?: getParameter("value", context)
        // A reset or teleport reports no previous value and stores null, so the following tick
        // also starts with no previous value.
        val previousValue = if (reset || updateContext.isTeleporting) null else updateContext.memoryStore.read(id, key)

        updateContext.memoryStore.write(
            id,
            key,
            if (reset || updateContext.isTeleporting) null else currentValue
        )

        return NodeOutput.fromAny(
            linkedMapOf(
                "previous_value" to previousValue,
                "current_value" to currentValue,
            )
        )
    }

    companion object {
        val INPUT_PORTS = listOf(
            PortDefinition("value", DataType.ANY, isRequired = false),
            PortDefinition("reset", DataType.BOOLEAN, isRequired = false),
        )

        val OUTPUT_PORTS = listOf(
            PortDefinition("snapshot", DataType.ANY, isRequired = false),
        )
    }
}
