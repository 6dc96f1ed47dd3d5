package cn.tallenia.spark_core.animation.parallel_graph.nodes

import cn.tallenia.spark_core.animation.parallel_graph.data.NodeOutput
import cn.tallenia.spark_core.animation.parallel_graph.execution.GraphContext
import cn.tallenia.spark_core.animation.parallel_graph.execution.UpdateContext
import cn.tallenia.spark_core.animation.parallel_graph.instance.NodeCapability

/**
 * 宿主侧状态读取器：从 memory store 读取持久态。
 */
class ReadRuntimeStateNode : PrimitiveNode() {

    override val capabilities: Set<NodeCapability> = setOf(NodeCapability.UPDATE_STATEFUL)

    /**
     * Without an update context there is no memory store, so only the default can be returned.
     */
    override fun onEvaluate(context: GraphContext): NodeOutput {
        return NodeOutput.fromAny(inputAny("default", context))
    }

    override fun onUpdateEvaluate(context: GraphContext, updateContext: UpdateContext): NodeOutput {
        val key = inputString("key", context, "value")
        // State is keyed by the key alone, which defaults to "value", so this reads the slot that
        // write_runtime_state fills under the same key.
        return NodeOutput.fromAny(updateContext.memoryStore.read<Any>(key) ?: inputAny("default", context))
    }
}
