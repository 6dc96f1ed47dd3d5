/*
 * Passes the IK environment from its input through as this node's output, giving an empty output
 * when no input or environment is present.
 */
package cn.tallenia.spark_core.animation.parallel_graph.nodes

import cn.tallenia.spark_core.animation.parallel_graph.data.NodeOutput
import cn.tallenia.spark_core.animation.parallel_graph.execution.GraphContext
import cn.tallenia.spark_core.animation.parallel_graph.instance.NodeInstance

/**
 * Explicit output marker for the RigPass pipeline.
 */
class RigPassOutputNode : NodeInstance() {
    override fun onEvaluate(context: GraphContext): NodeOutput {
        // The "ikEnv" input wins; "ik_env" is read only when the first is absent.
        val ikEnv = getInputOrNull("ikEnv") ?: getInputOrNull("ik_env")
        return ikEnv?.ikEnv?.let(NodeOutput::fromIkEnv) ?: NodeOutput.empty()
    }

    companion object {
        const val IMPL_ID = "sparkcore:rigpass_output"
    }
}
