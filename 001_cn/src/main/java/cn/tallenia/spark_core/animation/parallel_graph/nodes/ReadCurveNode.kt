/*
 * Reads a named curve value from the graph context and outputs it as a float.
 */
package cn.tallenia.spark_core.animation.parallel_graph.nodes

import cn.tallenia.spark_core.animation.parallel_graph.data.NodeOutput
import cn.tallenia.spark_core.animation.parallel_graph.execution.GraphContext

/**
 * 读取命名曲线
 */
class ReadCurveNode : PrimitiveNode() {
    override fun onEvaluate(context: GraphContext): NodeOutput {
        val name = inputString("name", context)
        // A missing curve falls back to the "default" input, and without that input to 0f.
        return NodeOutput.fromFloat(
            context.getCurve(name) ?: inputFloat("default", context, 0f)
        )
    }
}
