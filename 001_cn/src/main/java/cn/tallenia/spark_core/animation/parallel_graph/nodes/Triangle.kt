/*
 * Stores an immutable 2D triangle whose three vertices each carry an index into an external list,
 * and supplies the geometry queries run against it. Weights are always ordered to match vertices
 * 0, 1 and 2, in the fields u, v and w. computeBarycentricCoordinates returns null for
 * near-degenerate triangles, and projectToNearestEdge gives edge-bound weights for points the
 * triangle does not contain. clampAndNormalize then forces any weights into a convex combination.
 * isPointInCircumcircle checks the winding itself, so callers need not run ensureCCW first.
 */
package cn.tallenia.spark_core.animation.parallel_graph.nodes

import kotlin.math.abs
import kotlin.math.sqrt

/**
 * 三角形数据结构
 *
 * 存储2D平面中的三角形顶点坐标和对应的列表索引
 */
data class Triangle(
    val x0: Float, val y0: Float, val listIndex0: Int,
    val x1: Float, val y1: Float, val listIndex1: Int,
    val x2: Float, val y2: Float, val listIndex2: Int
) {

    companion object {
        /**
         * Shared threshold compared against the squared-area determinant, squared edge lengths and
         * weight sums, so it is not strictly an area.
         */
        const val AREA_EPSILON = 1e-4f
        /**
         * A determinant whose magnitude is within this counts as outside, so near-cocircular
         * points do not test as inside.
         */
        const val CIRCUMCIRCLE_EPSILON = 1e-6f
    }

    /**
     * 计算三角形面积的符号值（用于确定正面/反面）
     */
    fun signedArea(): Float {
        // Half the cross product of edges v0→v1 and v0→v2; for (0,0),(1,0),(0,1) this is
        // 0.5*(1*1-0*0)=0.5, positive for counterclockwise order in y-up axes.
        return 0.5f * ((x1 - x0) * (y2 - y0) - (x2 - x0) * (y1 - y0))
    }

    /**
     * 确保三角形的顶点顺序是逆时针的（用于Delaunay三角剖分）
     */
    fun ensureCCW(): Triangle {
        val area = signedArea()
        // Zero area also takes the swap branch, so collinear input is reordered but stays
        // degenerate.
        return if (area > 0.0f) {
            this // 已经是逆时针
        } else {
            // 交换两个顶点使其成为逆时针
            Triangle(
                x0, y0, listIndex0,
                x2, y2, listIndex2,
                x1, y1, listIndex1
            )
        }
    }

    /**
     * 计算点在三角形内的重心坐标
     */
    fun computeBarycentricCoordinates(px: Float, py: Float): BarycentricCoordinates? {
        // 使用向量点积计算
        val v0x = x2 - x0
        val v0y = y2 - y0
        val v1x = x1 - x0
        val v1y = y1 - y0
        val v2x = px - x0
        val v2y = py - y0

        val dot00 = v0x * v0x + v0y * v0y
        val dot01 = v0x * v1x + v0y * v1y
        val dot02 = v0x * v2x + v0y * v2y
        val dot11 = v1x * v1x + v1y * v1y
        val dot12 = v1x * v2x + v1y * v2y

        // Equals (2*area)^2, so the threshold rejects triangles with |area| below 0.005.
        val denom = dot00 * dot11 - dot01 * dot01
        if (abs(denom) < AREA_EPSILON) {
            return null // 退化三角形
        }

        val invDenom = 1.0f / denom
        // Cramer's rule for p-x0 = v*(x2-x0) + w*(x1-x0); for (0,0),(1,0),(0,1) and p=(0.25,0.5)
        // it gives v=0.5, w=0.25, u=0.25.
        val v = (dot11 * dot02 - dot01 * dot12) * invDenom
        val w = (dot00 * dot12 - dot01 * dot02) * invDenom
        // Not range-checked: outside points yield negative weights, which isValid detects.
        val u = 1.0f - v - w

        // v 对应 x2 的权重，w 对应 x1 的权重
        return BarycentricCoordinates(u, w, v)
    }


    /**
     * 检查点是否在三角形的外接圆内（Delaunay三角剖分使用）
     *
     * 使用行列式方法判断
     */
    fun isPointInCircumcircle(px: Float, py: Float): Boolean {
        // 构造行列式矩阵
        val ax = x0 - px
        val ay = y0 - py
        val bx = x1 - px
        val by = y1 - py
        val cx = x2 - px
        val cy = y2 - py

        // Incircle determinant relative to p, positive inside the circumcircle only for
        // counterclockwise order; the sign flips with winding.
        val det = (ax * ax + ay * ay) * (bx * cy - cx * by) -
                (bx * bx + by * by) * (ax * cy - cx * ay) +
                (cx * cx + cy * cy) * (ax * by - bx * ay)

        // 根据三角形的方向调整判断
        val signedArea = this.signedArea()
        return if (signedArea > 0) {
            det > CIRCUMCIRCLE_EPSILON
        } else {
            det < -CIRCUMCIRCLE_EPSILON
        }
    }


    /**
     * 检查点到最近边的距离和投影点
     *
     * 用于处理凸包边界的点
     */
    fun projectToNearestEdge(px: Float, py: Float): Pair<BarycentricCoordinates, Float>? {
        // idxA and idxB are slots 0..2 of the weight array, not listIndex values.
        data class Edge(val xa: Float, val ya: Float, val idxA: Int, val xb: Float, val yb: Float, val idxB: Int)

        val edges = arrayOf(
            Edge(x0, y0, 0, x1, y1, 1),
            Edge(x1, y1, 1, x2, y2, 2),
            Edge(x2, y2, 2, x0, y0, 0)
        )

        var minDist = Float.MAX_VALUE
        var bestProjection: BarycentricCoordinates? = null

        for (edge in edges) {
            // 计算点到线段的最近点
            val dx = edge.xb - edge.xa
            val dy = edge.yb - edge.ya
            val segLenSq = dx * dx + dy * dy

            // A near-zero-length edge projects onto its start vertex.
            val t = if (segLenSq < AREA_EPSILON) {
                0.0f
            } else {
                val tRaw = ((px - edge.xa) * dx + (py - edge.ya) * dy) / segLenSq
                // Clamping keeps the projection on the segment, snapping to an endpoint past
                // either end.
                tRaw.coerceIn(0.0f, 1.0f)
            }

            val projX = edge.xa + t * dx
            val projY = edge.ya + t * dy
            val dist = sqrt((px - projX) * (px - projX) + (py - projY) * (py - projY))

            // Strict comparison keeps the earlier edge on ties, in order 0-1, 1-2, 2-0.
            if (dist < minDist) {
                minDist = dist
                // 创建重心坐标（沿着这条边）
                val coords = FloatArray(3) { 0.0f }
                // Example: edge 1-2 with t=0.25 gives weights (0, 0.75, 0.25).
                coords[edge.idxA] = 1.0f - t
                coords[edge.idxB] = t
                bestProjection = BarycentricCoordinates(coords[0], coords[1], coords[2])
            }
        }

        // Null only if no distance fell below Float.MAX_VALUE, as with NaN input.
        return bestProjection?.let { it to minDist }
    }

    /**
     * 重心坐标数据类
     */
    data class BarycentricCoordinates(
        val u: Float, // x0的权重
        val v: Float, // x1的权重
        val w: Float  // x2的权重
    ) {
        /**
         * 检查重心坐标是否在三角形内（包括边界）
         *
         * 使用容差处理边界情况
         */
        fun isValid(): Boolean {
            // Fixed tolerance lets points slightly past an edge count as inside.
            val tolerance = 1e-3f
            return u >= -tolerance && v >= -tolerance && w >= -tolerance &&
                   u <= 1.0f + tolerance && v <= 1.0f + tolerance && w <= 1.0f + tolerance
        }


        /**
         * 将重心坐标限制在有效范围内并归一化
         */
        fun clampAndNormalize(): BarycentricCoordinates {
            // Negatives become zero before normalizing: (1.2, -0.2, 0) becomes (1.2, 0, 0), then
            // (1, 0, 0).
            val clampedU = u.coerceAtLeast(0.0f)
            val clampedV = v.coerceAtLeast(0.0f)
            val clampedW = w.coerceAtLeast(0.0f)

            val sum = clampedU + clampedV + clampedW
            // If every weight clamps to about zero, the centroid weights are used.
            return if (sum > AREA_EPSILON) {
                BarycentricCoordinates(
                    u = clampedU / sum,
                    v = clampedV / sum,
                    w = clampedW / sum
                )
            } else {
                // 退化情况，返回中心点
                BarycentricCoordinates(1.0f/3.0f, 1.0f/3.0f, 1.0f/3.0f)
            }
        }
    }
}
