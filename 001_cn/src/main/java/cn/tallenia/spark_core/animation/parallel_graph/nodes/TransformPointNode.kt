/*
 * Applies the input transform to the input point with transformPoint and outputs the resulting
 * position as a vector value.
 */
package cn.tallenia.spark_core.animation.parallel_graph.nodes

import cn.tallenia.spark_core.animation.parallel_graph.data.NodeOutput
import cn.tallenia.spark_core.animation.parallel_graph.execution.GraphContext

class TransformPointNode : PrimitiveNode() {
    override fun onEvaluate(context: GraphContext): NodeOutput {
        return NodeOutput.fromVector3(
            transformPoint(
                inputTransform("transform", context),
                inputVec3("point", context)
            )
        )
    }
}
