/*
 * Keeps a value across update ticks: it stores the newest candidate flagged valid, holds the
 * stored value while the flag is false, and clears it on reset or teleport. State lives only in
 * the update memory store under a key built from the node id, so the plain evaluation path returns
 * an empty output and never touches it.
 */
package cn.tallenia.spark_core.animation.parallel_graph.nodes

import cn.tallenia.spark_core.animation.parallel_graph.DataType
import cn.tallenia.spark_core.animation.parallel_graph.data.NodeOutput
import cn.tallenia.spark_core.animation.parallel_graph.definition.PortDefinition
import cn.tallenia.spark_core.animation.parallel_graph.execution.GraphContext
import cn.tallenia.spark_core.animation.parallel_graph.execution.UpdateContext
import cn.tallenia.spark_core.animation.parallel_graph.instance.NodeCapability
import cn.tallenia.spark_core.animation.parallel_graph.instance.NodeInstance

internal class HoldLastValidNode : NodeInstance() {
    override val capabilities: Set<NodeCapability> = setOf(NodeCapability.UPDATE_STATEFUL)

    override fun onEvaluate(context: GraphContext): NodeOutput = NodeOutput.fromAny(emptyMap<String, Any?>())

    override fun onUpdateEvaluate(context: GraphContext, updateContext: UpdateContext): NodeOutput {
        val key = "hold_last_valid:$id:value"
        // A connected input wins, and the parameter of the same name is used only when the input
        // read yields null.
        val candidate = UpdateNodeSupport.readAny(getInputOrNull("candidate"))
            ?: getParameter("candidate", context)
        val isValid = UpdateNodeSupport.coerceBoolean(
            UpdateNodeSupport.readAny(getInputOrNull("isValid")) ?: getParameter("isValid", context),
        )
        val reset = UpdateNodeSupport.coerceBoolean(
            UpdateNodeSupport.readAny(getInputOrNull("reset")) ?: getParameter("reset", context),
        ) || updateContext.isTeleporting
        val previous = updateContext.memoryStore.read<Any>(id, key)
        // Reset is checked first, so with reset and isValid both true the result is null. A valid
        // but null candidate also clears the held value.
        val held = when {
            reset -> null
            isValid -> candidate
            else -> previous
        }
        // The value is written on every update, null included, so a reset lasts until a later
        // valid candidate arrives.
        updateContext.memoryStore.write(id, key, held)
        return NodeOutput.fromAny(
            linkedMapOf(
                "held_value" to held,
                "has_value" to (held != null),
            )
        )
    }

    companion object {
        val INPUT_PORTS = listOf(
            PortDefinition("candidate", DataType.ANY, false),
            PortDefinition("isValid", DataType.BOOLEAN, false),
            PortDefinition("reset", DataType.BOOLEAN, false),
        )
        val OUTPUT_PORTS = listOf(
            PortDefinition("result", DataType.ANY, false),
        )
    }
}
