/*
 * Splits the input transform into a map of its components with transformToMap and outputs that
 * map.
 */
package cn.tallenia.spark_core.animation.parallel_graph.nodes

import cn.tallenia.spark_core.animation.parallel_graph.data.NodeOutput
import cn.tallenia.spark_core.animation.parallel_graph.execution.GraphContext

class TransformBreakNode : PrimitiveNode() {
    override fun onEvaluate(context: GraphContext): NodeOutput {
        return NodeOutput.fromAny(transformToMap(inputTransform("transform", context)))
    }
}
