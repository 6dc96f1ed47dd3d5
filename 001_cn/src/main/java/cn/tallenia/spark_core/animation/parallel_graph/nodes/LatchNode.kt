package cn.tallenia.spark_core.animation.parallel_graph.nodes

import cn.tallenia.spark_core.animation.parallel_graph.data.NodeOutput
import cn.tallenia.spark_core.animation.parallel_graph.execution.GraphContext
import cn.tallenia.spark_core.animation.parallel_graph.execution.UpdateContext
import cn.tallenia.spark_core.animation.parallel_graph.instance.NodeCapability

/**
 * Stateful latch / hold node for update-graph signal persistence.
 *
 * Notes:
 * - `condition` turns on or refreshes the latch with the current `value`.
 * - When `timeout_seconds > 0`, the latched `value` will be held for that many seconds.
 * - When `timeout_seconds <= 0`, the latched `value` stays until `reset` is triggered or the update context is teleporting.
 * - While nothing is latched, `fallback` is output as `value`.
 * Performance:
 * - Touches only per-node reserved memory inside `UpdateContext`; cost is O(1).
 */
class LatchNode : PrimitiveNode() {
    override val capabilities: Set<NodeCapability> = setOf(NodeCapability.UPDATE_STATEFUL)

    /**
     * Outside the update pass nothing is latched or stored, and the node just forwards `value`
     * unchanged.
     */
    override fun onEvaluate(context: GraphContext): NodeOutput {
        return NodeOutput.fromAny(inputAny("value", context))
    }

    override fun onUpdateEvaluate(context: GraphContext, updateContext: UpdateContext): NodeOutput {
        val condition = inputBool("condition", context)
        // A teleport counts as a reset, so a value held from before the jump is never carried
        // across it.
        val reset = inputBool("reset", context) || updateContext.isTeleporting
        val timeout = inputFloat("timeout_seconds", context, 0f)
        val input = inputAny("value", context)
        val previousValue = updateContext.memoryStore.read<Any>(id, "value")
        // With no stored entry the remaining time starts at 0, so a fresh node with no timeout
        // holds nothing until `condition` fires.
        val previousRemaining = updateContext.memoryStore.read(id, "remaining") as Float? ?: 0f

        val nextRemaining: Float
        val nextValue: Any?

        if (reset) {
            nextValue = null
            nextRemaining = 0f
        } else if (condition) {
            nextValue = input
            nextRemaining = timeout
        } else {
            // The countdown never drops below zero. For example, with 0.05 seconds left and a
            // delta of 0.1, the result is 0, not -0.05.
            nextRemaining = (previousRemaining - updateContext.deltaTime).coerceAtLeast(0f)
            nextValue = when {
                // A non-positive timeout means the held value never expires on its own.
                timeout <= 0f -> previousValue
                // With timeout 1.0 and a delta of 0.25, the value stays latched for four updates
                // after `condition` drops.
                nextRemaining > 0f -> previousValue
                else -> null
            }
        }

        updateContext.memoryStore.write(id, "value", nextValue)
        updateContext.memoryStore.write(id, "remaining", nextRemaining)

        // A latched null reads the same as nothing latched, so `fallback` is used and `latched`
        // reports false.
        val output = nextValue ?: inputAny("fallback", context)
        return NodeOutput.fromAny(
            linkedMapOf(
                "value" to output,
                "latched" to (nextValue != null),
                "remaining_seconds" to nextRemaining
            )
        )
    }
}
