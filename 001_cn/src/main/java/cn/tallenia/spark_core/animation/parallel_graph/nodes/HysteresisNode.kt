/*
 * Turns a float into a latched on/off state with separate enter and exit thresholds. The state is
 * stored per node id in the update memory store so it survives between update ticks, while plain
 * evaluation just reports false.
 */
package cn.tallenia.spark_core.animation.parallel_graph.nodes

import cn.tallenia.spark_core.animation.parallel_graph.data.NodeOutput
import cn.tallenia.spark_core.animation.parallel_graph.execution.GraphContext
import cn.tallenia.spark_core.animation.parallel_graph.execution.UpdateContext
import cn.tallenia.spark_core.animation.parallel_graph.instance.NodeCapability

internal class HysteresisNode : PrimitiveNode() {
    override val capabilities: Set<NodeCapability> = setOf(NodeCapability.UPDATE_STATEFUL)

    override fun onEvaluate(context: GraphContext): NodeOutput = NodeOutput.fromBoolean(false)

    override fun onUpdateEvaluate(context: GraphContext, updateContext: UpdateContext): NodeOutput {
        val value = inputFloat("value", context)
        val enter = inputFloat("enter_threshold", context, 1f)
        val exit = inputFloat("exit_threshold", context, 0f)
        val previous = updateContext.memoryStore.read(id, "state") as Boolean? ?: false
        // An inactive node needs value >= enter, and an active one stays on while value > exit.
        // With 1 and 0, a value of 0.5 keeps the prior state, and a value of 0 switches an active
        // node off.
        val active = if (previous) value > exit else value >= enter
        updateContext.memoryStore.write(id, "state", active)
        // The entered and exited flags are true only on the update where the state flips.
        return NodeOutput.fromAny(
            linkedMapOf(
                "active" to active,
                "entered" to (active && !previous),
                "exited" to (!active && previous),
            )
        )
    }
}
