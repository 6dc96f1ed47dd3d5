/*
 * Outputs the larger of two floats. Each operand comes from its connected input when there is one,
 * and otherwise from a same-named float parameter that defaults to 0.
 */
package cn.tallenia.spark_core.animation.parallel_graph.nodes

import cn.tallenia.spark_core.animation.parallel_graph.data.NodeOutput
import cn.tallenia.spark_core.animation.parallel_graph.execution.GraphContext
import cn.tallenia.spark_core.animation.parallel_graph.instance.NodeInstance

class MaxNode : NodeInstance() {
    override fun onEvaluate(context: GraphContext): NodeOutput {
        val a = getInputOrNull("a")?.floatValue ?: getFloatParameter("a", 0f, context)
        val b = getInputOrNull("b")?.floatValue ?: getFloatParameter("b", 0f, context)
        // maxOf on floats returns NaN if either operand is NaN.
        return NodeOutput.fromFloat(maxOf(a, b))
    }
}
