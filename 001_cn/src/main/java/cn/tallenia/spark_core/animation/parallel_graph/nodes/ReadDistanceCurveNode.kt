/*
 * Looks up a distance curve for an animation name and a curve type in the graph context, and
 * outputs whatever the context returns.
 */
package cn.tallenia.spark_core.animation.parallel_graph.nodes

import cn.tallenia.spark_core.animation.parallel_graph.data.DistanceCurveType
import cn.tallenia.spark_core.animation.parallel_graph.data.NodeOutput
import cn.tallenia.spark_core.animation.parallel_graph.execution.GraphContext

class ReadDistanceCurveNode : PrimitiveNode() {
    override fun onEvaluate(context: GraphContext): NodeOutput {
        // The camelCase key wins here, and "animation_name" is only used when "animationName" is
        // absent.
        val animationName = inputString("animationName", context, inputString("animation_name", context))
        // Precedence is reversed for the type: "curve_type" wins over "curveType", and with
        // neither the string "LINEAR" is parsed.
        val type = DistanceCurveType.fromString(
            inputString("curve_type", context, inputString("curveType", context, "LINEAR"))
        )
        return NodeOutput.fromAny(context.getDistanceCurve(animationName, type))
    }
}
