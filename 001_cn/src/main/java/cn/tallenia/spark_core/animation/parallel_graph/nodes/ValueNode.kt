/*
 * Source node that emits its "value" parameter as a NodeOutput, choosing boolean, int or float
 * output from the runtime type of that parameter.
 */
package cn.tallenia.spark_core.animation.parallel_graph.nodes

import cn.tallenia.spark_core.animation.parallel_graph.DataType
import cn.tallenia.spark_core.animation.parallel_graph.NodeType
import cn.tallenia.spark_core.animation.parallel_graph.data.NodeOutput
import cn.tallenia.spark_core.animation.parallel_graph.definition.PortDefinition
import cn.tallenia.spark_core.animation.parallel_graph.execution.GraphContext
import cn.tallenia.spark_core.animation.parallel_graph.instance.NodeInstance

/**
 * 常量/绑定表达式输出节点。
 */
class ValueNode : NodeInstance() {
    /**
     * Adds nothing to the base initialization.
     */
    override fun onInitialize(context: GraphContext) {
        super.onInitialize(context)
    }

    /**
     * Other numbers, such as Long or Double, become floats. A trimmed numeric string also becomes
     * a float, so "3" yields 3.0f rather than an int. Any other string is true only for "true" in
     * any letter case. Null and all other types give 0f.
     */
    override fun onEvaluate(context: GraphContext): NodeOutput {
        val value = getParameter("value", context)
        return when (value) {
            is Boolean -> NodeOutput.fromBoolean(value)
            is Int -> NodeOutput.fromInt(value)
            is Number -> NodeOutput.fromFloat(value.toFloat())
            is String -> {
                val normalized = value.trim()
                normalized.toFloatOrNull()?.let(NodeOutput::fromFloat)
                    ?: NodeOutput.fromBoolean(normalized.equals("true", ignoreCase = true) || normalized == "1")
            }
            else -> NodeOutput.fromFloat(0f)
        }
    }

    companion object {
        const val NODE_TYPE = "sparkcore:value"
        val OUTPUT_PORTS = listOf(PortDefinition("value", DataType.FLOAT, false))
        val METADATA = mapOf(
            "type" to NodeType.SOURCE,
            "description" to "输出常量或绑定表达式值",
            "parameters" to mapOf(
                "value" to "常量/绑定表达式",
            ),
        )
    }
}
