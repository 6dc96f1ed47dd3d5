/*
 * Stores a pose or any value in the update memory store under this node's id and a key. It reports
 * the current value alongside what was stored there before this update's write. Plain evaluation
 * bypasses the store and just forwards its input.
 */
package cn.tallenia.spark_core.animation.parallel_graph.nodes

import cn.tallenia.spark_core.animation.parallel_graph.data.NodeOutput
import cn.tallenia.spark_core.animation.parallel_graph.execution.GraphContext
import cn.tallenia.spark_core.animation.parallel_graph.execution.UpdateContext
import cn.tallenia.spark_core.animation.parallel_graph.instance.NodeCapability

/**
 * 缓存一个 pose / 任意值。
 *
 * 输入：
 * - `pose` / `value`：当前要缓存的值
 * - `key`：缓存键
 * - `write`：是否写入缓存
 *
 * 输出：
 * - `value`: 当前值
 * - `previous`: 旧值
 */
class PoseCacheNode : PrimitiveNode() {
    override val capabilities: Set<NodeCapability> = setOf(NodeCapability.UPDATE_STATEFUL)

    override fun onEvaluate(context: GraphContext): NodeOutput {
        // The pose input is returned whole, with nothing extracted from it; only the value input
        // is wrapped.
        return getInputOrNull("pose") ?: NodeOutput.fromAny(inputAny("value", context))
    }

    override fun onUpdateEvaluate(context: GraphContext, updateContext: UpdateContext): NodeOutput {
        val key = inputString("key", context, "pose")
        // A pose input that carries no pose falls back to the value input.
        val value = getInputOrNull("pose")?.pose ?: inputAny("value", context)
        // The read happens before the write, so previous reflects the earlier update rather than
        // this one's value.
        val previous = updateContext.memoryStore.read<Any>(id, key)
        if (inputBool("write", context, true)) {
            updateContext.memoryStore.write(id, key, value)
        }
        return NodeOutput.fromAny(
            linkedMapOf(
                "value" to value,
                "previous" to previous
            )
        )
    }
}
