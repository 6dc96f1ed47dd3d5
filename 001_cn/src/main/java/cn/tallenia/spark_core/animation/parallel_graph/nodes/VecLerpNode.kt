/*
 * Node that blends vector inputs a and b by alpha, which is first clamped to 0..1 so the result
 * never extrapolates; alpha 0.25 gives a + 0.25(b − a).
 */
package cn.tallenia.spark_core.animation.parallel_graph.nodes

import cn.tallenia.spark_core.animation.parallel_graph.data.NodeOutput
import cn.tallenia.spark_core.animation.parallel_graph.execution.GraphContext

class VecLerpNode : PrimitiveNode() {
    override fun onEvaluate(context: GraphContext): NodeOutput {
        val a = inputVec3("a", context)
        val b = inputVec3("b", context)
        val alpha = inputDouble("alpha", context).coerceIn(0.0, 1.0)
        return NodeOutput.fromVector3(a.lerp(b, alpha))
    }
}
