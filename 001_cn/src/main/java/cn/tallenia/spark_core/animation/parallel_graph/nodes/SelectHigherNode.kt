/*
 * Outputs the larger of two float values, "a" and "b". Each comes from its connected input when
 * that input resolves to a value, otherwise from the parameter of the same name, and is then
 * coerced to a float.
 */
package cn.tallenia.spark_core.animation.parallel_graph.nodes

import cn.tallenia.spark_core.animation.parallel_graph.DataType
import cn.tallenia.spark_core.animation.parallel_graph.data.NodeOutput
import cn.tallenia.spark_core.animation.parallel_graph.definition.PortDefinition
import cn.tallenia.spark_core.animation.parallel_graph.execution.GraphContext
import cn.tallenia.spark_core.animation.parallel_graph.instance.NodeInstance
import kotlin.math.max

class SelectHigherNode : NodeInstance() {
    override fun onEvaluate(context: GraphContext): NodeOutput {
        // A connected input wins over the parameter; the parameter is read only when the input is
        // absent or reads as null.
        val a = UpdateNodeSupport.coerceFloat(UpdateNodeSupport.readAny(getInputOrNull("a")) ?: getParameter("a", context))
        val b = UpdateNodeSupport.coerceFloat(UpdateNodeSupport.readAny(getInputOrNull("b")) ?: getParameter("b", context))
        return NodeOutput.fromFloat(max(a, b))
    }

    companion object {
        /**
         * Both inputs are FLOAT ports and the single output is "result".
         */
        val INPUT_PORTS = listOf(
            PortDefinition("a", DataType.FLOAT, false),
            PortDefinition("b", DataType.FLOAT, false)
        )

        val OUTPUT_PORTS = listOf(
            PortDefinition("result", DataType.FLOAT, false)
        )
    }
}
