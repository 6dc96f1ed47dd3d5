/*
 * Reduces a list signal to one candidate. Entries whose active flag is true are kept, and a
 * missing flag counts as true. The entry with the highest priority wins, and the fallback input is
 * output when no entry is left.
 */
package cn.tallenia.spark_core.animation.parallel_graph.nodes

import cn.tallenia.spark_core.animation.parallel_graph.data.NodeOutput
import cn.tallenia.spark_core.animation.parallel_graph.execution.GraphContext

/**
 * 从数组信号里选出当前优先级最高且 active=true 的项。
 * 作用是把竞争候选收敛成单一决策，不执行策略本身。
 */
class PrioritySelectNode : PrimitiveNode() {
    override fun onEvaluate(context: GraphContext): NodeOutput {
        val items = inputAnyList("items", context)
        val selected = items
            .filter { item ->
                val map = coerceMap(item)
                UpdateNodeSupport.coerceBoolean(map["active"], true)
            }
            .maxWithOrNull(
                compareBy<Any?>(
                    { UpdateNodeSupport.coerceInt(coerceMap(it)["priority"], 0) },
                    { coerceMap(it)["source"]?.toString() ?: "" }
                )
            )
        return NodeOutput.fromAny(selected ?: inputAny("fallback", context))
    }
}
