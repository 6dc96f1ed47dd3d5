/*
 * Detects rising and falling edges of a boolean signal across update frames by keeping the last
 * value in the memory store. It reports entered, exited and held flags; plain evaluation returns
 * an empty map.
 */
package cn.tallenia.spark_core.animation.parallel_graph.nodes

import cn.tallenia.spark_core.animation.parallel_graph.DataType
import cn.tallenia.spark_core.animation.parallel_graph.data.NodeOutput
import cn.tallenia.spark_core.animation.parallel_graph.definition.PortDefinition
import cn.tallenia.spark_core.animation.parallel_graph.execution.GraphContext
import cn.tallenia.spark_core.animation.parallel_graph.execution.UpdateContext
import cn.tallenia.spark_core.animation.parallel_graph.instance.NodeCapability
import cn.tallenia.spark_core.animation.parallel_graph.instance.NodeInstance

class EdgeTriggerNode : NodeInstance() {
    companion object {
        val INPUT_PORTS = listOf(
            PortDefinition("signal", DataType.BOOLEAN, false)
        )

        val OUTPUT_PORTS = listOf(
            PortDefinition("result", DataType.ANY, false)
        )
    }

    override val capabilities: Set<NodeCapability> = setOf(NodeCapability.UPDATE_STATEFUL)

    override fun onEvaluate(context: GraphContext): NodeOutput = NodeOutput.fromAny(emptyMap<String, Any?>())

    override fun onUpdateEvaluate(context: GraphContext, updateContext: UpdateContext): NodeOutput {
        val key = "edge_trigger:$id:last"
        // The wired input is preferred, and the "signal" parameter is used only when readAny on
        // the input yields null.
        val signal = UpdateNodeSupport.coerceBoolean(
            UpdateNodeSupport.readAny(getInputOrNull("signal")) ?: getParameter("signal", context)
        )
        // On the first update, the previous value counts as false, so a signal that is already
        // true then reports entered.
        val previous = updateContext.memoryStore.read<Boolean?>(id, key) ?: false
        // This is written before the result is built, so the next frame compares against this
        // frame's signal.
        updateContext.memoryStore.write(id, key, signal)
        return NodeOutput.fromAny(
            linkedMapOf(
                "entered" to (signal && !previous),
                "exited" to (!signal && previous),
                "held" to signal
            )
        )
    }
}
