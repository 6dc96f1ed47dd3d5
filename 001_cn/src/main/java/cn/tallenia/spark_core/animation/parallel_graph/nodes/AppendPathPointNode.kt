/*
 * Appends one point to the input path and then respaces every point's t evenly over 0..1,
 * returning a copy of the path with the new point list.
 */
package cn.tallenia.spark_core.animation.parallel_graph.nodes

import cn.tallenia.spark_core.animation.parallel_graph.data.NodeOutput
import cn.tallenia.spark_core.animation.parallel_graph.data.PathData
import cn.tallenia.spark_core.animation.parallel_graph.data.PathPointData
import cn.tallenia.spark_core.animation.parallel_graph.execution.GraphContext

class AppendPathPointNode : PrimitiveNode() {
    override fun onEvaluate(context: GraphContext): NodeOutput {
        val path = inputPath("path", context)
        // If "point" cannot be coerced into a point, one is built from point_world and the
        // optional normal_world, with a t that is overwritten below.
        val point = inputAny("point", context).let(::coercePathPointData)
            ?: PathPointData(0.0f, inputVec3("point_world", context), inputVec3OrNull("normal_world", context))
        val merged = path.points + point
        // Example: three points get t 0, 0.5 and 1; a single point keeps its own t.
        val normalizedPoints = if (merged.size <= 1) {
            merged
        } else {
            merged.mapIndexed { index, pathPoint ->
                pathPoint.copy(t = index.toFloat() / (merged.size - 1))
            }
        }
        return NodeOutput.fromAny(path.copy(points = normalizedPoints))
    }
}
