/*
 * Graph node that smooths a path's interior points. Each pass replaces each interior position with
 * the average of itself and its two neighbours. Endpoints stay fixed, and copy keeps every other
 * field of each point unchanged.
 */
package cn.tallenia.spark_core.animation.parallel_graph.nodes

import cn.tallenia.spark_core.animation.parallel_graph.data.NodeOutput
import cn.tallenia.spark_core.animation.parallel_graph.execution.GraphContext

class PathSmoothNode : PrimitiveNode() {

    override fun onEvaluate(context: GraphContext): NodeOutput {
        val path = inputPath("path", context)
        // Iterations default to 1 and are clamped to 0..8. A request of 20 runs 8 passes, and 0 or
        // a negative returns the path unchanged.
        val iterations = inputInt("iterations", context, 1).coerceIn(0, 8)
        var points = path.points
        repeat(iterations) {
            // The var is reassigned only after mapIndexed finishes, so every point in a pass reads
            // neighbours from the previous pass.
            points = points.mapIndexed { index, point ->
                if (index == 0 || index == points.lastIndex) {
                    point
                } else {
                    // Example: neighbours (0,0,0) and (6,0,0) around (3,3,0) give (3,1,0).
                    val smoothed = points[index - 1].pointWorld
                        .add(point.pointWorld)
                        .add(points[index + 1].pointWorld)
                        .scale(1.0 / 3.0)
                    point.copy(pointWorld = smoothed)
                }
            }
        }
        return NodeOutput.fromAny(path.copy(points = points))
    }
}
