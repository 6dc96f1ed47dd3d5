/*
 * Outputs a graph parameter by name, or the "default" input when the context has no value for it.
 */
package cn.tallenia.spark_core.animation.parallel_graph.nodes

import cn.tallenia.spark_core.animation.parallel_graph.data.NodeOutput
import cn.tallenia.spark_core.animation.parallel_graph.execution.GraphContext

/**
 * 图参数读取器：缺失时回退默认值。
 */
class ReadGraphParamNode : PrimitiveNode() {

    override fun onEvaluate(context: GraphContext): NodeOutput {
        val name = inputString("name", context)
        // The default is read even when the parameter exists, because it is evaluated before the
        // lookup.
        val defaultValue = inputAny("default", context)
        return NodeOutput.fromAny(context.getGraphParameter(name) ?: defaultValue)
    }
}
