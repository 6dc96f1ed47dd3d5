/*
 * Lets a boolean trigger through at most once per physics tick. It stores the last accepted tick
 * in the update memory store under this node's id. Plain evaluation gates nothing and returns an
 * empty map; only update evaluation applies the gate. The output map reports whether the trigger
 * was accepted and whether the current tick equals the last accepted one.
 */
package cn.tallenia.spark_core.animation.parallel_graph.nodes

import cn.tallenia.spark_core.animation.parallel_graph.DataType
import cn.tallenia.spark_core.animation.parallel_graph.data.NodeOutput
import cn.tallenia.spark_core.animation.parallel_graph.definition.PortDefinition
import cn.tallenia.spark_core.animation.parallel_graph.execution.GraphContext
import cn.tallenia.spark_core.animation.parallel_graph.execution.UpdateContext
import cn.tallenia.spark_core.animation.parallel_graph.instance.NodeCapability
import cn.tallenia.spark_core.animation.parallel_graph.instance.NodeInstance

class McTickGateNode : NodeInstance() {
    override val capabilities: Set<NodeCapability> = setOf(NodeCapability.UPDATE_STATEFUL)

    override fun onEvaluate(context: GraphContext): NodeOutput {
        return NodeOutput.fromAny(emptyMap<String, Any?>())
    }

    override fun onUpdateEvaluate(context: GraphContext, updateContext: UpdateContext): NodeOutput {
        // The key embeds the node id, so separate gate instances never share a remembered tick.
        val key = "mc_tick_gate:$id:last_tick"
        // The trigger comes from the connected input when one is present, otherwise from the
        // "trigger" parameter, and is then coerced to a boolean.
        val trigger = UpdateNodeSupport.coerceBoolean(
            UpdateNodeSupport.readAny(getInputOrNull("trigger")) ?: getParameter("trigger", context)
        )
        // This is null until the first acceptance, so the first triggered tick is always treated
        // as new.
        val previous = updateContext.memoryStore.read(id, key) as Long?
        val currentTick = updateContext.physicsTick
        // For example, if tick 40 was accepted, a second call during tick 40 gives duplicate =
        // true and accepted = false, while tick 41 is accepted again.
        val duplicate = previous != null && previous == currentTick
        val accepted = trigger && !duplicate
        // The tick is recorded only on acceptance, so a false trigger does not consume the tick.
        // same_mc_tick therefore compares against the last accepted tick, not the last tick seen.
        if (accepted) {
            updateContext.memoryStore.write(id, key, updateContext.physicsTick)
        }
        return NodeOutput.fromAny(
            linkedMapOf(
                "accepted" to accepted,
                "same_mc_tick" to duplicate,
                "new_mc_tick" to !duplicate
            )
        )
    }

    companion object {
        val INPUT_PORTS = listOf(PortDefinition("trigger", DataType.BOOLEAN, false))
        val OUTPUT_PORTS = listOf(PortDefinition("result", DataType.ANY, false))
    }
}
