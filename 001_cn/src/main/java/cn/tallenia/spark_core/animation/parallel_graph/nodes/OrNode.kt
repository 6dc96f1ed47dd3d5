/*
 * Graph node that outputs the logical OR of two boolean operands. Each operand comes from the
 * connected input port of the same name or, if that gives no usable value, from a node parameter.
 * The companion holds the static port lists and metadata, and onEvaluate resolves both operands
 * through readBoolean before wrapping the result.
 */
package cn.tallenia.spark_core.animation.parallel_graph.nodes

import cn.tallenia.spark_core.animation.parallel_graph.DataType
import cn.tallenia.spark_core.animation.parallel_graph.NodeType
import cn.tallenia.spark_core.animation.parallel_graph.data.NodeOutput
import cn.tallenia.spark_core.animation.parallel_graph.definition.PortDefinition
import cn.tallenia.spark_core.animation.parallel_graph.execution.GraphContext
import cn.tallenia.spark_core.animation.parallel_graph.instance.NodeInstance

/**
 * 【逻辑加】
 *
 * 语义：或（OR）逻辑运算。
 *
 * 输入：
 * - a(boolean) / b(boolean)：布尔输入
 *
 * 输出：
 * - result(boolean)：a || b
 */
class OrNode : NodeInstance() {

    companion object {
        const val NODE_TYPE = "sparkcore:or"

        val INPUT_PORTS: List<PortDefinition> = listOf(
            PortDefinition("a", DataType.BOOLEAN),
            PortDefinition("b", DataType.BOOLEAN),
        )

        val OUTPUT_PORTS: List<PortDefinition> = listOf(
            PortDefinition("result", DataType.BOOLEAN),
        )

        val METADATA: Map<String, Any> = mapOf(
            "type" to NodeType.MODIFIER,
            "description" to "Logical OR",
            "parameters" to mapOf(
                "a" to "Left value",
                "b" to "Right value",
            )
        )
    }

    override fun onEvaluate(context: GraphContext): NodeOutput {
        // Both operands are resolved before the OR, so b is still read when a is already true.
        val a = readBoolean("a", "a", context)
        val b = readBoolean("b", "b", context)
        return NodeOutput.fromBoolean(a || b)
    }

    /**
     * The port is tried first as boolean, then int, then float. Only when the port is missing or
     * carries none of these does the parameter decide.
     */
    private fun readBoolean(portName: String, paramName: String, context: GraphContext): Boolean {
        val input = getInputOrNull(portName)
        if (input != null) {
            input.booleanValue?.let { return it }
            // Any nonzero integer counts as true, including negatives such as -1.
            input.intValue?.let { return it.toInt() != 0 }
            // Floats must be strictly positive, so -1f gives false even though the int -1 gives
            // true.
            input.floatValue?.let { return it > 0f }
        }
        // Numbers are truncated by toInt, so a parameter of 0.7 becomes 0 and gives false, unlike
        // a float input of 0.7. For strings, "TRUE" and "1" give true and "yes" gives false. Null
        // or any other type gives false.
        return when (val raw = getParameter(paramName, context)) {
            is Boolean -> raw
            is Number -> raw.toInt() != 0
            is String -> raw.equals("true", ignoreCase = true) || raw == "1"
            else -> false
        }
    }
}
