/*
 * Graph node that outputs the direction of the path segment containing a given progress, passed
 * through normalizeSafe. Paths with fewer than two points yield the zero vector.
 */
package cn.tallenia.spark_core.animation.parallel_graph.nodes

import cn.tallenia.spark_core.animation.parallel_graph.data.NodeOutput
import cn.tallenia.spark_core.animation.parallel_graph.execution.GraphContext
import net.minecraft.world.phys.Vec3

class PathTangentNode : PrimitiveNode() {

    override fun onEvaluate(context: GraphContext): NodeOutput {
        val path = inputPath("path", context)
        val progress = inputFloat("progress", context, 0f).coerceIn(0f, 1f)
        if (path.points.size < 2) return NodeOutput.fromVector3(Vec3.ZERO)

        // Picks the first segment whose right endpoint's t is at or beyond progress. For t values
        // 0, 0.5, 1 and progress 0.7, this selects segment 1. If no segment qualifies, -1 is
        // coerced to the first segment.
        val segment = path.points.zipWithNext().indexOfFirst { (_, right) ->
            progress <= right.t
        }.coerceAtLeast(0)
        val left = path.points[segment]
        val right = path.points[(segment + 1).coerceAtMost(path.points.lastIndex)]
        val tangent = right.pointWorld.subtract(left.pointWorld)
        return NodeOutput.fromVector3(normalizeSafe(tangent))
    }
}
