/*
 * Chooses between two float values by a boolean condition, each value coming from its input port
 * or else a parameter defaulting to 0.
 */
package cn.tallenia.spark_core.animation.parallel_graph.nodes

import cn.tallenia.spark_core.animation.parallel_graph.data.NodeOutput
import cn.tallenia.spark_core.animation.parallel_graph.execution.GraphContext
import cn.tallenia.spark_core.animation.parallel_graph.instance.NodeInstance

class SelectNode : NodeInstance() {
    override fun onEvaluate(context: GraphContext): NodeOutput {
        // A missing condition reads as false, so falseValue is chosen.
        val condition = getInputOrNull("condition")?.booleanValue ?: getBooleanParameter("condition", false, context)
        val trueValue = getInputOrNull("true_value")?.floatValue ?: getFloatParameter("true_value", 0f, context)
        val falseValue = getInputOrNull("false_value")?.floatValue ?: getFloatParameter("false_value", 0f, context)
        return NodeOutput.fromFloat(if (condition) trueValue else falseValue)
    }
}
