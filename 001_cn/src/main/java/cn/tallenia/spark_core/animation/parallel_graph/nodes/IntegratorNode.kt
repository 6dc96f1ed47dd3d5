/*
 * Accumulates a float across update passes, keeping it in the memory store under this node's id.
 * Each update picks a starting point in this order: initial on reset or teleport, else the stored
 * value, else initial, with a connected value input overriding all three. It then adds rate ×
 * deltaTime and writes the sum back for the next frame.
 */
package cn.tallenia.spark_core.animation.parallel_graph.nodes

import cn.tallenia.spark_core.animation.parallel_graph.data.NodeOutput
import cn.tallenia.spark_core.animation.parallel_graph.execution.GraphContext
import cn.tallenia.spark_core.animation.parallel_graph.execution.UpdateContext
import cn.tallenia.spark_core.animation.parallel_graph.instance.NodeCapability

/**
 * 积分器：每次更新把 rate × deltaTime 累加到保存的值上。
 *
 * - `value` 输入接上时以它为起点（覆盖保存值）；`reset` 为真或瞬移时回到 `initial`。
 */
class IntegratorNode : PrimitiveNode() {

    override val capabilities: Set<NodeCapability> = setOf(NodeCapability.UPDATE_STATEFUL)

    /**
     * Outside the update pass there is no memory, so the starting value is reported unchanged.
     */
    override fun onEvaluate(context: GraphContext): NodeOutput =
        NodeOutput.fromFloat(inputFloat("value", context, inputFloat("initial", context)))

    override fun onUpdateEvaluate(context: GraphContext, updateContext: UpdateContext): NodeOutput {
        val initial = inputFloat("initial", context)
        // A reset request or a teleport discards the memory for this frame.
        val stored = if (inputBool("reset", context) || updateContext.isTeleporting) {
            initial
        } else {
            // On the first update nothing is stored yet, so the value starts from initial.
            updateContext.memoryStore.read<Float>(id, MEMORY_KEY) ?: initial
        }
        val start = inputFloat("value", context, stored)
        val rate = inputFloat("rate", context)
        // Example: start 2, rate 3 and deltaTime 0.05 give 2.15. An infinite or NaN sum falls back
        // to initial, so a bad value is not carried forward.
        val next = (start + rate * updateContext.deltaTime).takeIf { it.isFinite() } ?: initial
        // The value is written even when the value input overrode the stored one, so it becomes
        // the new memory.
        updateContext.memoryStore.write(id, MEMORY_KEY, next)
        return NodeOutput.fromFloat(next)
    }

    private companion object {
        const val MEMORY_KEY = "integrator_value"
    }
}
