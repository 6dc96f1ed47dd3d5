/*
 * Splits the vector input into an ordered map of x, y and z, each converted to float, so the
 * components keep that order.
 */
package cn.tallenia.spark_core.animation.parallel_graph.nodes

import cn.tallenia.spark_core.animation.parallel_graph.data.NodeOutput
import cn.tallenia.spark_core.animation.parallel_graph.execution.GraphContext

class BreakVec3Node : PrimitiveNode() {
    override fun onEvaluate(context: GraphContext): NodeOutput {
        val vector = inputVec3("vector", context)

        return NodeOutput.fromAny(linkedMapOf(
            "x" to vector.x.toFloat(),
            "y" to vector.y.toFloat(),
            "z" to vector.z.toFloat()
        ))
    }
}
