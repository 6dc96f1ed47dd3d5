/*
 * Measures how long a boolean signal has stayed true and stores the running seconds for each node
 * in the update memory store under "elapsed". Only the update pass does any work; plain evaluation
 * reports false.
 */
package cn.tallenia.spark_core.animation.parallel_graph.nodes

import cn.tallenia.spark_core.animation.parallel_graph.data.NodeOutput
import cn.tallenia.spark_core.animation.parallel_graph.execution.GraphContext
import cn.tallenia.spark_core.animation.parallel_graph.execution.UpdateContext
import cn.tallenia.spark_core.animation.parallel_graph.instance.NodeCapability

/**
 * 在信号持续为 true 达到指定时长后输出 active=true。
 */
class DebounceNode : PrimitiveNode() {
    override val capabilities: Set<NodeCapability> = setOf(NodeCapability.UPDATE_STATEFUL)

    override fun onEvaluate(context: GraphContext): NodeOutput = NodeOutput.fromBoolean(false)

    override fun onUpdateEvaluate(context: GraphContext, updateContext: UpdateContext): NodeOutput {
        val signal = inputBool("signal", context)
        val duration = inputFloat("duration_seconds", context, 0.0f)
        // Any false frame resets the count. For example, with duration 0.5 and a delta of 0.25,
        // active becomes true on the second true frame in a row, when elapsed reaches 0.5.
        val elapsed = if (signal) {
            (updateContext.memoryStore.read<Float?>(id, "elapsed") ?: 0f) + updateContext.deltaTime
        } else {
            0f
        }
        updateContext.memoryStore.write(id, "elapsed", elapsed)
        return NodeOutput.fromAny(
            linkedMapOf(
                "active" to (signal && elapsed >= duration),
                "elapsed_seconds" to elapsed
            )
        )
    }
}
