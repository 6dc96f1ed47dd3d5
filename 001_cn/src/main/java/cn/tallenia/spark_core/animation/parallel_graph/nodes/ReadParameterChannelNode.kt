/*
 * Gathers graph parameters into a name-to-value map, chosen either from an explicit list or by a
 * name prefix.
 */
package cn.tallenia.spark_core.animation.parallel_graph.nodes

import cn.tallenia.spark_core.animation.parallel_graph.data.NodeOutput
import cn.tallenia.spark_core.animation.parallel_graph.execution.GraphContext

/**
 * 参数通道读取器：按显式名称列表读取，未给出时按前缀过滤图参数。
 *
 * 快照化输出，方便下游节点继续消费。
 */
class ReadParameterChannelNode : PrimitiveNode() {

    override fun onEvaluate(context: GraphContext): NodeOutput {
        val prefix = inputString("prefix", context)
        // Null and blank entries are dropped. Any name that remains makes the explicit list win
        // over the prefix filter.
        val explicitNames = inputAnyList("names", context).mapNotNull { it?.toString()?.takeIf(String::isNotBlank) }
        val names = explicitNames.ifEmpty {
            // An empty prefix selects every declared parameter. Only startsWith is checked, so
            // prefix "sync" keeps both "sync.phase" and "syncX".
            context.graphDefinition.parameters.keys.filter { prefix.isEmpty() || it.startsWith(prefix) }
        }
        // associateWith keeps a name even when getGraphParameter returns null for it.
        return NodeOutput.fromAny(names.associateWith { context.getGraphParameter(it) })
    }
}
