/*
 * Graph node that samples a position and normal at a given progress along a path. Path, progress
 * and swing height come from ports with parameter fallbacks. A use_bezier parameter selects
 * between PredictIkMath's Bezier sampler, which also takes the swing height, and its plain
 * sampler.
 */
package cn.tallenia.spark_core.animation.parallel_graph.nodes

import cn.tallenia.spark_core.animation.parallel_graph.DataType
import cn.tallenia.spark_core.animation.parallel_graph.data.NodeOutput
import cn.tallenia.spark_core.animation.parallel_graph.definition.PortDefinition
import cn.tallenia.spark_core.animation.parallel_graph.execution.GraphContext
import cn.tallenia.spark_core.animation.parallel_graph.instance.NodeInstance
import cn.tallenia.spark_core.animation.predictik.PredictIkMath

class PathSampleNode : NodeInstance() {

    companion object {
        val INPUT_PORTS: List<PortDefinition> = listOf(
            PortDefinition("path", DataType.ANY),
            PortDefinition("progress", DataType.FLOAT),
            PortDefinition("swing_height", DataType.FLOAT),
        )

        val OUTPUT_PORTS: List<PortDefinition> = listOf(
            PortDefinition("sample", DataType.ANY),
        )
    }

    override fun onEvaluate(context: GraphContext): NodeOutput {
        val path = UpdateNodeSupport.coercePath(UpdateNodeSupport.readAny(getInputOrNull("path")) ?: getParameter("path", context))
        // If the port exists but has no float value, the parameter (default 0) is used instead.
        val progress = getInputOrNull("progress")?.floatValue ?: getFloatParameter("progress", 0f, context)
        val swingHeight = getInputOrNull("swing_height")?.floatValue ?: getFloatParameter("swing_height", 0f, context)
        // use_bezier has no input port and is read only from parameters, defaulting to true.
        val useBezier = getBooleanParameter("use_bezier", true, context)
        val sample = if (useBezier) {
            PredictIkMath.samplePathWithBezier(path, progress, swingHeight.toDouble())
        } else {
            PredictIkMath.samplePath(path, progress)
        }
        // A null sample still produces the point_world and normal_world keys, with null values.
        // Progress is clamped only in the output: an input of 1.3 is sampled as 1.3 but reported
        // as 1.0.
        return NodeOutput.fromAny(
            linkedMapOf(
                "point_world" to sample?.first,
                "normal_world" to sample?.second,
                "progress" to progress.coerceIn(0f, 1f),
            ),
        )
    }
}
