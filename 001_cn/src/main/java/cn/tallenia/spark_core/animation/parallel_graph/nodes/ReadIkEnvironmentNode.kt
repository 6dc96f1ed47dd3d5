/*
 * Outputs the context's IK environment, or an empty map when there is none.
 */
package cn.tallenia.spark_core.animation.parallel_graph.nodes

import cn.tallenia.spark_core.animation.parallel_graph.data.NodeOutput
import cn.tallenia.spark_core.animation.parallel_graph.execution.GraphContext

/**
 * 输出 [GraphContext.ikEnv]；缺失时输出空表。
 */
class ReadIkEnvironmentNode : PrimitiveNode() {
    override fun onEvaluate(context: GraphContext): NodeOutput {
        val ikEnv = context.ikEnv ?: return NodeOutput.fromAny(emptyMap<String, Any?>())
        // fromIkEnv can also yield null, so the same empty map covers that case.
        return NodeOutput.fromIkEnv(ikEnv) ?: NodeOutput.fromAny(emptyMap<String, Any?>())
    }
}
