package cn.tallenia.spark_core.animation.parallel_graph.nodes

import cn.tallenia.spark_core.animation.parallel_graph.data.NodeOutput
import cn.tallenia.spark_core.animation.parallel_graph.execution.GraphContext

class VecProjectOnPlaneNode : PrimitiveNode() {
    /**
     * Removes the part of vector along the plane normal. A zero normal leaves the vector as it is.
     */
    override fun onEvaluate(context: GraphContext): NodeOutput {
        val vector = inputVec3("vector", context)
        val normal = inputVec3("normal", context)
        val normalLengthSqr = normal.lengthSqr()
        if (normalLengthSqr <= 1.0E-12) return NodeOutput.fromVector3(vector)
        // The normal need not be unit length. For example, (1,2,0) with normal (0,2,0) gives 4/4 =
        // 1, so the result is (1,0,0).
        return NodeOutput.fromVector3(vector.subtract(normal.scale(vector.dot(normal) / normalLengthSqr)))
    }
}
