/*
 * Samples a cubic Bezier curve into a PathData whose points carry evenly spaced t values from 0 to
 * 1.
 */
package cn.tallenia.spark_core.animation.parallel_graph.nodes

import cn.tallenia.spark_core.animation.parallel_graph.data.NodeOutput
import cn.tallenia.spark_core.animation.parallel_graph.data.PathData
import cn.tallenia.spark_core.animation.parallel_graph.data.PathPointData
import cn.tallenia.spark_core.animation.parallel_graph.execution.GraphContext

class BezierSegmentNode : PrimitiveNode() {
    override fun onEvaluate(context: GraphContext): NodeOutput {
        // p1 defaults to p0, and p2 and p3 both default to end, so with only start and end
        // supplied the samples lie on the straight segment between them, bunched toward both ends.
        val p0 = inputVec3("p0", context, inputVec3("start", context))
        val p1 = inputVec3("p1", context, p0)
        val p2 = inputVec3("p2", context, inputVec3("end", context))
        val p3 = inputVec3("p3", context, inputVec3("end", context))
        // At least two samples keep the divisor samples - 1 above zero; the default 8 gives t = 0,
        // 1/7, ..., 1.
        val samples = inputInt("samples", context, 8).coerceAtLeast(2)
        val pathPoints = (0 until samples).map { index ->
            val t = index.toDouble() / (samples - 1)
            val omt = 1.0 - t
            // Cubic Bezier in Bernstein form
            val point = p0.scale(omt * omt * omt)
                .add(p1.scale(3.0 * omt * omt * t))
                .add(p2.scale(3.0 * omt * t * t))
                .add(p3.scale(t * t * t))
            PathPointData(t.toFloat(), point)
        }
        return NodeOutput.fromAny(PathData(pathPoints))
    }
}
