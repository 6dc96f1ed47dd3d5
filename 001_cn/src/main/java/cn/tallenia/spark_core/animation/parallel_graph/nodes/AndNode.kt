/*
 * Produces the logical AND of two booleans, each read from its connected input port when that port
 * carries a value, otherwise from a graph parameter of the same name.
 */
package cn.tallenia.spark_core.animation.parallel_graph.nodes

import cn.tallenia.spark_core.animation.parallel_graph.DataType
import cn.tallenia.spark_core.animation.parallel_graph.NodeType
import cn.tallenia.spark_core.animation.parallel_graph.data.NodeOutput
import cn.tallenia.spark_core.animation.parallel_graph.definition.PortDefinition
import cn.tallenia.spark_core.animation.parallel_graph.execution.GraphContext
import cn.tallenia.spark_core.animation.parallel_graph.instance.NodeInstance

/**
 * 逻辑与（AND）节点
 *
 * ## 功能
 * 对两个输入布尔值执行逻辑与运算。
 */
class AndNode : NodeInstance() {
    override fun onEvaluate(context: GraphContext): NodeOutput {
        val a = readBoolean("a", "a", context)
        val b = readBoolean("b", "b", context)
        return NodeOutput.fromBoolean(a && b)
    }

    /**
     * Port values are tried as boolean, then int (non-zero is true), then float (only positive is
     * true, so -1.0 is false). The parameter fallback truncates numbers with toInt, so 0.5 there
     * is false even though 0.5 on the port is true; strings count only as "true" in any case or
     * "1", and null or other types are false.
     */
    private fun readBoolean(portName: String, paramName: String, context: GraphContext): Boolean {
        getInputOrNull(portName)?.let { input ->
            input.booleanValue?.let { return it }
            input.intValue?.let { return it != 0 }
            input.floatValue?.let { return it > 0.0f }
        }
        return when (val raw = getParameter(paramName, context)) {
            is Boolean -> raw
            is Number -> raw.toInt() != 0
            is String -> raw.equals("true", ignoreCase = true) || raw == "1"
            else -> false
        }
    }

    companion object {
        const val NODE_TYPE = "sparkcore:and"

        /**
         * Both ports are optional; an unconnected port with no parameter reads as false.
         */
        val INPUT_PORTS = listOf(
            PortDefinition("a", DataType.BOOLEAN, isRequired = false),
            PortDefinition("b", DataType.BOOLEAN, isRequired = false)
        )

        val OUTPUT_PORTS = listOf(
            PortDefinition("result", DataType.BOOLEAN, isRequired = false)
        )

        val METADATA: Map<String, Any> = mapOf(
            "type" to NodeType.MODIFIER,
            "description" to "Logical AND",
            "parameters" to mapOf(
                "a" to "Left value",
                "b" to "Right value"
            )
        )
    }
}
