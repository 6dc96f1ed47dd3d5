/*
 * Builds a PathData either from a "points" input or, when that yields no points, from optional
 * start and end vectors. If every point has t = 0, the t values are spread evenly from 0 to 1.
 */
package cn.tallenia.spark_core.animation.parallel_graph.nodes

import cn.tallenia.spark_core.animation.parallel_graph.data.NodeOutput
import cn.tallenia.spark_core.animation.parallel_graph.data.PathData
import cn.tallenia.spark_core.animation.parallel_graph.data.PathPointData
import cn.tallenia.spark_core.animation.parallel_graph.execution.GraphContext

class MakePathNode : PrimitiveNode() {
    override fun onEvaluate(context: GraphContext): NodeOutput {
        val path = coercePathData(inputAny("points", context))
        val points = path.points.ifEmpty {
            // Null start or end vectors are dropped, leaving zero, one or two points. The first
            // remaining point gets t = 0 and any second point gets t = 1.
            listOf(inputVec3OrNull("start", context), inputVec3OrNull("end", context))
                .filterNotNull()
                .mapIndexed { index, point ->
                    PathPointData(t = if (index == 0) 0.0f else 1.0f, pointWorld = point)
                }
        }.let { source ->
            if (source.size > 1 && source.all { it.t == 0.0f }) {
                // For example, three points all at t = 0 become t = 0, 0.5 and 1. This only runs
                // for two or more points, which avoids dividing by zero.
                source.mapIndexed { index, point -> point.copy(t = index.toFloat() / (source.size - 1).toFloat()) }
            } else {
                source
            }
        }
        // The space input defaults to the space of the coerced points path.
        return NodeOutput.fromAny(PathData(points = points, space = inputString("space", context, path.space)))
    }
}
