/*
 * Graph node that converts a world point into a progress value along a path. Both the path and the
 * point are read from their ports, falling back to same-named parameters, and are coerced by
 * UpdateNodeSupport. PredictIkSampleReplica.projectProgress then computes the float that is
 * output.
 */
package cn.tallenia.spark_core.animation.parallel_graph.nodes

import cn.tallenia.spark_core.animation.parallel_graph.DataType
import cn.tallenia.spark_core.animation.parallel_graph.data.NodeOutput
import cn.tallenia.spark_core.animation.parallel_graph.definition.PortDefinition
import cn.tallenia.spark_core.animation.parallel_graph.execution.GraphContext
import cn.tallenia.spark_core.animation.parallel_graph.instance.NodeInstance
import cn.tallenia.spark_core.animation.predictik.PredictIkSampleReplica

class PathProjectProgressNode : NodeInstance() {

    companion object {
        val INPUT_PORTS: List<PortDefinition> = listOf(
            PortDefinition("path", DataType.ANY),
            PortDefinition("point", DataType.ANY),
        )

        val OUTPUT_PORTS: List<PortDefinition> = listOf(
            PortDefinition("progress", DataType.FLOAT),
        )
    }

    override fun onEvaluate(context: GraphContext): NodeOutput {
        val path = UpdateNodeSupport.coercePath(UpdateNodeSupport.readAny(getInputOrNull("path")) ?: getParameter("path", context))
        // The point follows the same rule as the path: port value first, parameter only when the
        // port gives null. It is then coerced to a vector.
        val point = UpdateNodeSupport.coerceVec3(UpdateNodeSupport.readAny(getInputOrNull("point")) ?: getParameter("point", context))
        return NodeOutput.fromFloat(PredictIkSampleReplica.projectProgress(path, point))
    }
}
