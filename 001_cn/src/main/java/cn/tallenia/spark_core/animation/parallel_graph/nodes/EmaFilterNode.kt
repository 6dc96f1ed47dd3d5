/*
 * Smooths a value across update ticks. Plain evaluation passes `value` through unchanged. Each
 * update blends the previously stored result toward the new input by `alpha`, then stores the
 * blend in the memory store under this node's id for the next tick.
 */
package cn.tallenia.spark_core.animation.parallel_graph.nodes

import cn.tallenia.spark_core.animation.parallel_graph.data.NodeOutput
import cn.tallenia.spark_core.animation.parallel_graph.execution.GraphContext
import cn.tallenia.spark_core.animation.parallel_graph.execution.UpdateContext
import cn.tallenia.spark_core.animation.parallel_graph.instance.NodeCapability

/** 指数移动平均滤波（EMA）。 */
class EmaFilterNode : PrimitiveNode() {
    override val capabilities: Set<NodeCapability> = setOf(NodeCapability.UPDATE_STATEFUL)
    override fun onEvaluate(context: GraphContext): NodeOutput {
        return NodeOutput.fromAny(inputAny("value", context))
    }

    override fun onUpdateEvaluate(context: GraphContext, updateContext: UpdateContext): NodeOutput {
        // Alpha defaults to 0.2 and is clamped to 0..1, so an input of 1.5 acts as 1 and -0.3 acts
        // as 0.
        val alpha = inputFloat("alpha", context, 0.2f).coerceIn(0f, 1f)
        val value = inputAny("value", context)
        val prev = updateContext.memoryStore.read<Any>(id, "value")
        val next = blendAny(prev, value, alpha)
        updateContext.memoryStore.write(id, "value", next)
        return NodeOutput.fromAny(next)
    }
}
