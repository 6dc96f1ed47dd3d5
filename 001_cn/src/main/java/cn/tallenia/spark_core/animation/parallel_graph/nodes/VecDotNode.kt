/*
 * Node that outputs the dot product of vector inputs a and b as a float; for example, (1, 2, 3)
 * and (4, 5, 6) give 32.
 */
package cn.tallenia.spark_core.animation.parallel_graph.nodes

import cn.tallenia.spark_core.animation.parallel_graph.data.NodeOutput
import cn.tallenia.spark_core.animation.parallel_graph.execution.GraphContext

class VecDotNode : PrimitiveNode() {
    override fun onEvaluate(context: GraphContext): NodeOutput {
        val a = inputVec3("a", context)
        val b = inputVec3("b", context)
        return NodeOutput.fromFloat(a.dot(b).toFloat())
    }
}
