package cn.tallenia.spark_core.animation.parallel_graph.nodes

import cn.tallenia.spark_core.animation.parallel_graph.data.NodeOutput
import cn.tallenia.spark_core.animation.parallel_graph.execution.GraphContext
import cn.tallenia.spark_core.animation.parallel_graph.execution.UpdateContext
import cn.tallenia.spark_core.animation.parallel_graph.instance.NodeCapability

/**
 * 宿主侧状态写入器：把 `value` 写入 memory store，`clear` 为真时清除该槽。
 */
class WriteRuntimeStateNode : PrimitiveNode() {

    override val capabilities: Set<NodeCapability> = setOf(NodeCapability.UPDATE_STATEFUL)

    /**
     * Without an update context nothing is written; the value (or the default) passes through.
     */
    override fun onEvaluate(context: GraphContext): NodeOutput =
        NodeOutput.fromAny(inputAny("value", context) ?: inputAny("default", context))

    override fun onUpdateEvaluate(context: GraphContext, updateContext: UpdateContext): NodeOutput {
        // Same slot as read_runtime_state: the key alone, "value" by default.
        val key = inputString("key", context, "value")
        if (inputClear(context)) {
            // Clearing stages null for the key and outputs the default, not the value.
            updateContext.memoryStore.stage<Any>(key, null)
            return NodeOutput.fromAny(inputAny("default", context))
        }
        val value = inputAny("value", context) ?: inputAny("default", context)
        // A null value with no default stages null, just as the clear path does.
        updateContext.memoryStore.stage(key, value)
        return NodeOutput.fromAny(value)
    }
}
