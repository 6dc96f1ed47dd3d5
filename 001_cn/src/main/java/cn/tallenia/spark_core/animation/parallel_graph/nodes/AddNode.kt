/*
 * Outputs the float sum of "a" and "b". Each operand comes from its input's float value when that
 * is present, otherwise from the same-named parameter, which defaults to 0.
 */
package cn.tallenia.spark_core.animation.parallel_graph.nodes

import cn.tallenia.spark_core.animation.parallel_graph.data.NodeOutput
import cn.tallenia.spark_core.animation.parallel_graph.execution.GraphContext
import cn.tallenia.spark_core.animation.parallel_graph.instance.NodeInstance

/**
 * 加法节点
 */
class AddNode : NodeInstance() {
    
    override fun onEvaluate(context: GraphContext): NodeOutput {
        val a = getInputOrNull("a")?.floatValue
            ?: getFloatParameter("a", 0f, context)
        val b = getInputOrNull("b")?.floatValue
            ?: getFloatParameter("b", 0f, context)
        
        return NodeOutput.fromFloat(a + b)
    }
}
