/*
 * Node that outputs the full 3D length of the "vector" input as a float; for example, (3, 0, 4)
 * gives 5.
 */
package cn.tallenia.spark_core.animation.parallel_graph.nodes

import cn.tallenia.spark_core.animation.parallel_graph.data.NodeOutput
import cn.tallenia.spark_core.animation.parallel_graph.execution.GraphContext

class VecLengthNode : PrimitiveNode() {
    override fun onEvaluate(context: GraphContext): NodeOutput = NodeOutput.fromFloat(inputVec3("vector", context).length().toFloat())
}
