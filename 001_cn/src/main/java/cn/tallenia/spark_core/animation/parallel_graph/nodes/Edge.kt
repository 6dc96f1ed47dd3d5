/*
 * Stores a triangulation edge as two endpoint positions with their sample indices; matches
 * compares only the positions, within a tolerance, in either order.
 */
package cn.tallenia.spark_core.animation.parallel_graph.nodes

import kotlin.math.abs

// ── Edge: single triangulation edge, matched regardless of direction ──

data class Edge(val x0: Float, val y0: Float, val idx0: Int, val x1: Float, val y1: Float, val idx1: Int) {
    fun matches(other: Edge): Boolean {
        // Tolerance applied to each coordinate separately.
        val eps = 1e-4f
        return (abs(x0 - other.x0) < eps && abs(y0 - other.y0) < eps &&
                abs(x1 - other.x1) < eps && abs(y1 - other.y1) < eps) ||
                (abs(x0 - other.x1) < eps && abs(y0 - other.y1) < eps &&
                abs(x1 - other.x0) < eps && abs(y1 - other.y0) < eps)
    }
}
