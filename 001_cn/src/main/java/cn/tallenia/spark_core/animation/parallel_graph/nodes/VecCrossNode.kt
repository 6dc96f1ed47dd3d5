/*
 * Node that outputs the cross product of vector inputs a and b; order matters, because swapping
 * the inputs flips the result's direction.
 */
package cn.tallenia.spark_core.animation.parallel_graph.nodes

import cn.tallenia.spark_core.animation.parallel_graph.data.NodeOutput
import cn.tallenia.spark_core.animation.parallel_graph.execution.GraphContext

class VecCrossNode : PrimitiveNode() {
    override fun onEvaluate(context: GraphContext): NodeOutput {
        val a = inputVec3("a", context)
        val b = inputVec3("b", context)
        return NodeOutput.fromVector3(a.cross(b))
    }
}
