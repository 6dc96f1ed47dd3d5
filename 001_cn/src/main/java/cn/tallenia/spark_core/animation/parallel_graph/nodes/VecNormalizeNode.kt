package cn.tallenia.spark_core.animation.parallel_graph.nodes

import cn.tallenia.spark_core.animation.parallel_graph.data.NodeOutput
import cn.tallenia.spark_core.animation.parallel_graph.execution.GraphContext

class VecNormalizeNode : PrimitiveNode() {
    /**
     * A vector too short to give a direction yields the fallback, which defaults to zero.
     */
    override fun onEvaluate(context: GraphContext): NodeOutput {
        val vector = inputVec3("vector", context)
        // Comparing the squared length with 1e-12 treats any vector shorter than 1e-6 as having no
        // direction.
        if (vector.lengthSqr() <= 1.0E-12) return NodeOutput.fromVector3(inputVec3("fallback", context))
        return NodeOutput.fromVector3(vector.normalize())
    }
}
