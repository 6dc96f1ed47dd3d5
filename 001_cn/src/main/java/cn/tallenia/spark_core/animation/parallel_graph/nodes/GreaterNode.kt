/*
 * Compares two numbers and outputs whether the first is strictly greater. Each side comes from its
 * connected port if that port holds a number or boolean, and otherwise from the node parameter of
 * the same name.
 */
package cn.tallenia.spark_core.animation.parallel_graph.nodes

import cn.tallenia.spark_core.animation.parallel_graph.DataType
import cn.tallenia.spark_core.animation.parallel_graph.NodeType
import cn.tallenia.spark_core.animation.parallel_graph.data.NodeOutput
import cn.tallenia.spark_core.animation.parallel_graph.definition.PortDefinition
import cn.tallenia.spark_core.animation.parallel_graph.execution.GraphContext
import cn.tallenia.spark_core.animation.parallel_graph.instance.NodeInstance

/**
 * 大于比较节点
 *
 * A > B
 */
class GreaterNode : NodeInstance() {

    override fun onEvaluate(context: GraphContext): NodeOutput {
        val a = readFloat("a", "a", context)
        val b = readFloat("b", "b", context)
        // If either side is NaN, the comparison is false.
        return NodeOutput.fromBoolean(a > b)
    }

    /**
     * Port reads try float, then int, then boolean (true is 1, false is 0), and the first non-null
     * wins. A port carrying none of these falls through to the parameter.
     */
    private fun readFloat(portName: String, paramName: String, context: GraphContext): Float {
        getInputOrNull(portName)?.floatValue?.let { return it }
        getInputOrNull(portName)?.intValue?.let { return it.toFloat() }
        getInputOrNull(portName)?.booleanValue?.let { return if (it) 1f else 0f }
        // Parameters are coerced the same way: a string like "3.5" parses to 3.5, while an
        // unparsable string or any other type gives 0.
        return when (val raw = getParameter(paramName, context)) {
            is Number -> raw.toFloat()
            is Boolean -> if (raw) 1f else 0f
            is String -> raw.toFloatOrNull() ?: 0f
            else -> 0f
        }
    }

    companion object {
        const val NODE_TYPE = "sparkcore:greater"

        val INPUT_PORTS = listOf(
            PortDefinition("a", DataType.FLOAT, false),
            PortDefinition("b", DataType.FLOAT, false)
        )

        val OUTPUT_PORTS = listOf(
            PortDefinition("result", DataType.BOOLEAN, false)
        )

        val METADATA = mapOf(
            "type" to NodeType.MODIFIER,
            "description" to "Compare A > B",
            "parameters" to mapOf(
                "a" to "Left value",
                "b" to "Right value"
            )
        )
    }
}
