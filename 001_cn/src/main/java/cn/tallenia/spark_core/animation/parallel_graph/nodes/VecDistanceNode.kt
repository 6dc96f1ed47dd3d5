/*
 * Node that outputs the straight-line distance between vector inputs a and b as a float, narrowed
 * from Minecraft's double result.
 */
package cn.tallenia.spark_core.animation.parallel_graph.nodes

import cn.tallenia.spark_core.animation.parallel_graph.data.NodeOutput
import cn.tallenia.spark_core.animation.parallel_graph.execution.GraphContext

class VecDistanceNode : PrimitiveNode() {
    override fun onEvaluate(context: GraphContext): NodeOutput {
        val a = inputVec3("a", context)
        val b = inputVec3("b", context)
        return NodeOutput.fromFloat(a.distanceTo(b).toFloat())
    }
}
