/*
 * Outputs stableHashString of the "value" input, giving a string hash of any value.
 */
package cn.tallenia.spark_core.animation.parallel_graph.nodes

import cn.tallenia.spark_core.animation.parallel_graph.data.NodeOutput
import cn.tallenia.spark_core.animation.parallel_graph.execution.GraphContext

class SignatureHashNode : PrimitiveNode() {
    override fun onEvaluate(context: GraphContext) = NodeOutput.fromAny(stableHashString(inputAny("value", context)))
}
