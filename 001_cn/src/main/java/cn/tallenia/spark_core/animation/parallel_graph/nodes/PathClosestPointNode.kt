/*
 * Graph node that finds the point on a polyline path nearest to a query position. It projects the
 * query onto every segment and keeps the closest candidate. The result map holds that point, a
 * progress value interpolated from the segment's endpoint t values, the segment index and the
 * Euclidean distance.
 */
package cn.tallenia.spark_core.animation.parallel_graph.nodes

import cn.tallenia.spark_core.animation.parallel_graph.data.NodeOutput
import cn.tallenia.spark_core.animation.parallel_graph.execution.GraphContext

class PathClosestPointNode : PrimitiveNode() {

    override fun onEvaluate(context: GraphContext): NodeOutput {
        val path = inputPath("path", context)
        val query = inputVec3("point", context)
        // An empty path yields an empty map, so downstream readers find none of the four keys.
        if (path.points.isEmpty()) return emptyPoint()
        // With one point there is no segment, so its own t is reported unclamped.
        if (path.points.size == 1) {
            val point = path.points.first()
            return NodeOutput.fromAny(
                linkedMapOf(
                    "point" to point.pointWorld,
                    "progress" to point.t,
                    "segment_index" to 0,
                    "distance" to point.pointWorld.distanceTo(query)
                )
            )
        }

        var bestPoint = path.points.first().pointWorld
        var bestProgress = 0f
        var bestSegment = 0
        // Starting at infinity guarantees the first segment's candidate is accepted.
        var bestDistanceSq = Double.POSITIVE_INFINITY
        for (index in 0 until path.points.size - 1) {
            val left = path.points[index]
            val right = path.points[index + 1]
            val segment = right.pointWorld.subtract(left.pointWorld)
            val denom = segment.lengthSqr()
            // Zero-length segments (squared length at or below 1e-12) snap to the left endpoint
            // instead of dividing by zero.
            val t = if (denom <= 1.0e-12) {
                0.0
            } else {
                // Scalar projection of the query onto the segment. For left (0,0,0), right (2,0,0)
                // and query (1,5,0), this gives 2/4 = 0.5, so the candidate is (1,0,0) with
                // distanceSq 25. Clamping to [0,1] keeps candidates on the segment.
                query.subtract(left.pointWorld).dot(segment) / denom
            }.coerceIn(0.0, 1.0)
            val candidate = left.pointWorld.add(segment.scale(t))
            val distanceSq = candidate.distanceToSqr(query)
            // Strict comparison means ties keep the earlier segment.
            if (distanceSq < bestDistanceSq) {
                bestDistanceSq = distanceSq
                bestPoint = candidate
                // Progress interpolates the endpoint t values. For example, left.t 0.2, right.t
                // 0.6 and t 0.5 give 0.4.
                bestProgress = (left.t + (right.t - left.t) * t.toFloat()).coerceIn(0f, 1f)
                bestSegment = index
            }
        }
        // Distances are compared squared and square-rooted only once, for output.
        return NodeOutput.fromAny(
            linkedMapOf(
                "point" to bestPoint,
                "progress" to bestProgress,
                "segment_index" to bestSegment,
                "distance" to kotlin.math.sqrt(bestDistanceSq)
            )
        )
    }

    private fun emptyPoint(): NodeOutput = NodeOutput.fromAny(emptyMap<String, Any>())
}
