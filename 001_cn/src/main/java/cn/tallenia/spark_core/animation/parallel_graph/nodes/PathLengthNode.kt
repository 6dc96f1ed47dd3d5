/*
 * Graph node that reports the length of a path. It resolves the path from the "path" input or
 * parameter and normalises it with UpdateNodeSupport.coercePath. PredictIkSampleReplica then
 * measures it, and the output map carries the coerced path together with its total length.
 */
package cn.tallenia.spark_core.animation.parallel_graph.nodes

import cn.tallenia.spark_core.animation.parallel_graph.DataType
import cn.tallenia.spark_core.animation.parallel_graph.data.NodeOutput
import cn.tallenia.spark_core.animation.parallel_graph.definition.PortDefinition
import cn.tallenia.spark_core.animation.parallel_graph.execution.GraphContext
import cn.tallenia.spark_core.animation.parallel_graph.instance.NodeInstance
import cn.tallenia.spark_core.animation.predictik.PredictIkSampleReplica

class PathLengthNode : NodeInstance() {

    companion object {
        val INPUT_PORTS: List<PortDefinition> = listOf(
            PortDefinition("path", DataType.ANY)
        )

        val OUTPUT_PORTS: List<PortDefinition> = listOf(
            PortDefinition("result", DataType.ANY)
        )
    }

    override fun onEvaluate(context: GraphContext): NodeOutput {
        // The parameter is consulted only when readAny returns null for the port. The port wins
        // whenever it yields any value.
        val path = UpdateNodeSupport.coercePath(UpdateNodeSupport.readAny(getInputOrNull("path")) ?: getParameter("path", context))
        val totalLength = PredictIkSampleReplica.measurePathLength(path)
        // The coerced path is passed through beside the length so a downstream node can reuse the
        // same path.
        return NodeOutput.fromAny(
            linkedMapOf(
                "path" to path,
                "total_length" to totalLength,
            ),
        )
    }
}
