/*
 * Moves the output toward the value input by at most rate_per_second times the frame delta on each
 * update. The last output is kept in the update memory store under this node's id, so each call
 * continues from the previous one.
 */
package cn.tallenia.spark_core.animation.parallel_graph.nodes

import cn.tallenia.spark_core.animation.parallel_graph.data.NodeOutput
import cn.tallenia.spark_core.animation.parallel_graph.execution.GraphContext
import cn.tallenia.spark_core.animation.parallel_graph.execution.UpdateContext
import cn.tallenia.spark_core.animation.parallel_graph.instance.NodeCapability

/**
 * 对输入值做每秒速度上限限制，输出值在 |Δ/Δt| ≤ rate_per_second 前提下渐进追踪目标。
 * 常用于平滑下蹲/站起/变向等快速切换造成的姿态突变。
 */
class RateLimitNode : PrimitiveNode() {
    override val capabilities = setOf(NodeCapability.UPDATE_STATEFUL)

    /**
     * Plain evaluation passes the value through without any limit.
     */
    override fun onEvaluate(context: GraphContext) = NodeOutput.fromAny(inputAny("value", context))

    override fun onUpdateEvaluate(context: GraphContext, updateContext: UpdateContext): NodeOutput {
        val target = inputAny("value", context)
        // On the first update nothing is stored yet, so the output starts at the target.
        val current = updateContext.memoryStore.read(id, "value") ?: target
        // A negative rate is clamped to 0, which freezes the output. A rate of 2 with deltaTime
        // 0.05 allows a step of 0.1.
        val maxDelta = inputFloat("rate_per_second", context, 1f).coerceAtLeast(0f) * updateContext.deltaTime
        val next = limitAny(current, target, maxDelta)
        updateContext.memoryStore.write(id, "value", next)
        return NodeOutput.fromAny(next)
    }
}
