/*
 * Keeps a running elapsed time in the per-node memory store, keyed by this node's id and
 * "elapsed", and outputs it with the active flag.
 */
package cn.tallenia.spark_core.animation.parallel_graph.nodes

import cn.tallenia.spark_core.animation.parallel_graph.data.NodeOutput
import cn.tallenia.spark_core.animation.parallel_graph.execution.GraphContext
import cn.tallenia.spark_core.animation.parallel_graph.execution.UpdateContext
import cn.tallenia.spark_core.animation.parallel_graph.instance.NodeCapability

class TimerNode : PrimitiveNode() {

    override val capabilities: Set<NodeCapability> =
        setOf(NodeCapability.UPDATE_STATEFUL)

    /**
     * Plain evaluation has no delta time, so it always yields zero; the timer only advances
     * through onUpdateEvaluate.
     */
    override fun onEvaluate(context: GraphContext): NodeOutput {
        return NodeOutput.fromFloat(0f)
    }

    override fun onUpdateEvaluate(context: GraphContext, updateContext: UpdateContext): NodeOutput {
        val active = inputBool("active", context, true)
        val reset = inputBool("reset", context)
        val resetOnFalse = inputBool("reset_on_false", context, true)
        val runningSeconds = updateContext.memoryStore.read<Float>(id, "elapsed") ?: 0f
        // Reset wins over active; an inactive timer clears unless reset_on_false is false, in
        // which case it holds. Example: stored 1.5 with deltaTime 0.05 while active gives 1.55.
        val nextSeconds = when {
            reset -> 0f
            active -> runningSeconds + updateContext.deltaTime
            resetOnFalse -> 0f
            else -> runningSeconds
        }
        updateContext.memoryStore.write(id, "elapsed", nextSeconds)
        return NodeOutput.fromAny(linkedMapOf("elapsed_seconds" to nextSeconds, "active" to active))
    }
}
