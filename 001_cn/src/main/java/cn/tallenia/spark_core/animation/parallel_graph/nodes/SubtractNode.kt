/*
 * Outputs the float a − b. Each operand is taken from its connected input's float value, or else
 * from the node parameter of the same name with 0 as the default. For example, a = 5 with no b
 * gives 5.
 */
package cn.tallenia.spark_core.animation.parallel_graph.nodes

import cn.tallenia.spark_core.animation.parallel_graph.data.NodeOutput
import cn.tallenia.spark_core.animation.parallel_graph.execution.GraphContext
import cn.tallenia.spark_core.animation.parallel_graph.instance.NodeInstance

/**
 * SubtractNode：将两个浮点数相减
 *
 * 输出：result = a - b
 */
class SubtractNode : NodeInstance() {
    override fun onEvaluate(context: GraphContext): NodeOutput {
        val a = getInputOrNull("a")?.floatValue ?: getFloatParameter("a", 0.0f, context)
        val b = getInputOrNull("b")?.floatValue ?: getFloatParameter("b", 0.0f, context)
        return NodeOutput.fromFloat(a - b)
    }
}
