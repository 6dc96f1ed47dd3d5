/*
 * Clamps value between min and max, taking each from a connected input's float when present, else
 * from a parameter defaulting to 0, 0 and 1.
 */
package cn.tallenia.spark_core.animation.parallel_graph.nodes

import cn.tallenia.spark_core.animation.parallel_graph.data.NodeOutput
import cn.tallenia.spark_core.animation.parallel_graph.execution.GraphContext
import cn.tallenia.spark_core.animation.parallel_graph.instance.NodeInstance

class ClampNode : NodeInstance() {

    override fun onEvaluate(context: GraphContext): NodeOutput {
        val value = getInputOrNull("value")?.floatValue ?: getFloatParameter("value", 0f, context)
        val minVal = getInputOrNull("min")?.floatValue ?: getFloatParameter("min", 0f, context)
        val maxVal = getInputOrNull("max")?.floatValue ?: getFloatParameter("max", 1f, context)
        // Ordering the bounds keeps coerceIn from throwing when they are reversed: min 5 with max
        // 2 clamps to 2..5.
        val lower = minVal.coerceAtMost(maxVal)
        val upper = maxVal.coerceAtLeast(minVal)
        return NodeOutput.fromFloat(value.coerceIn(lower, upper))
    }
}
