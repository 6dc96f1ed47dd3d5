/*
 * Outputs the negation of "value". The input is read first as a boolean, then as an int, then as a
 * float, with the boolean parameter "value" (default false) used last.
 */
package cn.tallenia.spark_core.animation.parallel_graph.nodes

import cn.tallenia.spark_core.animation.parallel_graph.data.NodeOutput
import cn.tallenia.spark_core.animation.parallel_graph.execution.GraphContext
import cn.tallenia.spark_core.animation.parallel_graph.instance.NodeInstance

class NotNode : NodeInstance() {
    override fun onEvaluate(context: GraphContext): NodeOutput {
        val input = getInputOrNull("value")
        val inputBool = input?.booleanValue
        val inputInt = input?.intValue
        val value = when {
            inputBool != null -> inputBool
            // Any nonzero int counts as true, so -3 gives false.
            inputInt != null -> inputInt != 0
            else -> input?.floatValue?.let { it > 0f } ?: getBooleanParameter("value", false, context)
        }
        return NodeOutput.fromBoolean(!value)
    }
}
