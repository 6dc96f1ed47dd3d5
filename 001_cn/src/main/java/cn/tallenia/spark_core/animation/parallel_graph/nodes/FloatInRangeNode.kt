/*
 * Tests whether a float lies in a closed range. Each of value, min and max comes from its
 * connected port when present, otherwise from the parameter of the same name.
 */
package cn.tallenia.spark_core.animation.parallel_graph.nodes

import cn.tallenia.spark_core.animation.parallel_graph.data.NodeOutput
import cn.tallenia.spark_core.animation.parallel_graph.execution.GraphContext
import cn.tallenia.spark_core.animation.parallel_graph.instance.NodeInstance

/**
 * 区间判断节点（float_in_range）。
 *
 * 输入：
 * - value / min / max：输入区间三元组（都支持端口与参数）
 *
 * 输出：
 * - bool：value 是否落在 [min,max] 内
 */
class FloatInRangeNode : NodeInstance() {
    override fun onEvaluate(context: GraphContext): NodeOutput {
        val value = getInputOrNull("value")?.floatValue ?: getFloatParameter("value", 0f, context)
        val min = getInputOrNull("min")?.floatValue ?: getFloatParameter("min", 0f, context)
        val max = getInputOrNull("max")?.floatValue ?: getFloatParameter("max", 1f, context)
        // Swapped bounds are reordered, so min 5 and max 2 test 2..5; both ends are inclusive.
        val low = min.coerceAtMost(max)
        val high = max.coerceAtLeast(min)
        return NodeOutput.fromBoolean(value in low..high)
    }
}
