/*
 * Rate-limits a boolean trigger across updates by keeping the seconds left in the memory store
 * under this node's id. Each update outputs fired, ready and remaining_seconds, while plain
 * evaluation returns an empty map.
 */
package cn.tallenia.spark_core.animation.parallel_graph.nodes

import cn.tallenia.spark_core.animation.parallel_graph.data.NodeOutput
import cn.tallenia.spark_core.animation.parallel_graph.execution.GraphContext
import cn.tallenia.spark_core.animation.parallel_graph.execution.UpdateContext
import cn.tallenia.spark_core.animation.parallel_graph.instance.NodeCapability

class CooldownNode : PrimitiveNode() {
    override val capabilities: Set<NodeCapability> = setOf(NodeCapability.UPDATE_STATEFUL)

    override fun onEvaluate(context: GraphContext): NodeOutput = NodeOutput.fromAny(emptyMap<String, Any?>())

    override fun onUpdateEvaluate(context: GraphContext, updateContext: UpdateContext): NodeOutput {
        val trigger = inputBool("trigger", context)
        val cooldown = inputFloat("cooldown_seconds", context, 0.0f).coerceAtLeast(0.0f)
        // A missing stored value counts as 0, so the first triggered update fires; clamping keeps
        // the countdown from going negative.
        val remaining = ((updateContext.memoryStore.read(id, "remaining") as Float? ?: 0.0f) - updateContext.deltaTime)
            .coerceAtLeast(0.0f)
        val fired = trigger && remaining <= 0.0f
        // Firing restarts the countdown: with cooldown 2 and deltaTime 0.5, the next updates store
        // 1.5, 1.0, 0.5, then 0, and only then can it fire again.
        val nextRemaining = if (fired) cooldown else remaining
        updateContext.memoryStore.write(id, "remaining", nextRemaining)
        return NodeOutput.fromAny(
            linkedMapOf(
                "fired" to fired,
                "ready" to (nextRemaining <= 0.0f),
                "remaining_seconds" to nextRemaining
            )
        )
    }
}
