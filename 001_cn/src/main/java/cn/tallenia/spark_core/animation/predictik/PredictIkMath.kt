/*
 * Pure math for placing a foot during a step. It turns a progress value t in [0, 1] into a world
 * point and a surface normal along a snapshot list of FootPathPoint nodes. stepProgress derives t
 * by projecting the current position onto the start→end direction. Three samplers read the same
 * path. samplePath interpolates linearly between nodes by each node's t. samplePathWithBezier
 * builds a cubic arc lifted above the path's highest node. samplePathWithCollisionAvoidance climbs
 * to a clearance height before descending onto the end. Both shaped samplers take their normal
 * from samplePath. The compute*ControlPoints functions repeat the shaped samplers' setup without
 * t, so editing one side alone makes the drawn shape differ from the sampled one.
 */
package cn.tallenia.spark_core.animation.predictik

import net.minecraft.world.phys.Vec3
import kotlin.math.atan2
import kotlin.math.max
import kotlin.math.sqrt

/**
 * 脚部落点规划的纯数学工具。
 */
object PredictIkMath {

    /**
     * Compared against squared lengths, so a direction shorter than 1e-4 counts as degenerate.
     */
    private const val DIRECTION_EPS_SQR = 1.0e-8

    /**
     * 计算 [current] 在 [start]→[end] 向量方向上的步进进度 t。
     *
     * 投影到 XZ 平面；t 钳制到 [0, 1]。
     */
    fun stepProgress(start: Vec3, end: Vec3, current: Vec3): Float {
        // Height is dropped so climbing or descending during the step does not change the measured
        // progress.
        val d = Vec3(end.x - start.x, 0.0, end.z - start.z)
        val denom = d.lengthSqr()
        // A step with no horizontal extent reports progress 0 instead of dividing by a near-zero
        // length.
        if (denom <= DIRECTION_EPS_SQR) return 0.0F
        val c = Vec3(current.x - start.x, 0.0, current.z - start.z)
        // Scalar projection as a fraction of the step: start (0,0,0), end (2,0,0), current
        // (0.5,y,1) gives c·d = 1 and denom = 4, so t = 0.25; the sideways z offset adds nothing.
        val t = (c.dot(d) / denom).toFloat()
        return t.coerceIn(0.0F, 1.0F)
    }

    /** 线性插值 Vec3（[alpha] 不做钳制）。 */
    fun lerpVec3(a: Vec3, b: Vec3, alpha: Float): Vec3 {
        // Because alpha is not clamped, values outside [0, 1] extrapolate beyond a or b.
        val t = alpha.toDouble()
        return Vec3(
            a.x + (b.x - a.x) * t,
            a.y + (b.y - a.y) * t,
            a.z + (b.z - a.z) * t
        )
    }

    /** 法线插值，结果归一化，退化时返回归一化的 [a]. */
    fun lerpNormal(a: Vec3?, b: Vec3?, alpha: Float): Vec3? {
        // When only one normal exists it is returned as given, without normalizing.
        if (a == null) return b
        if (b == null) return a
        val blended = lerpVec3(a, b, alpha)
        // Opposite normals such as (0,1,0) and (0,-1,0) blend to zero at alpha 0.5, so a is
        // returned normalized instead.
        return if (blended.lengthSqr() <= DIRECTION_EPS_SQR) a.normalize() else blended.normalize()
    }

    /**
     * 在步进路径 [points] 上插值取世界坐标点。
     *
     * @param points 锁定时刻快照的路径节点列表
     * @param t 步进进度，[0, 1]
     * @return (落点世界坐标, 平面法线)
     */
    fun samplePath(points: List<FootPathPoint>, t: Float): Pair<Vec3, Vec3?> {
        // An empty path yields the origin with no normal; callers see no signal of failure beyond
        // the null normal.
        if (points.isEmpty()) return Vec3.ZERO to null
        if (points.size == 1) return points[0].pointWorld to points[0].normalWorld
        // Nodes are walked in order and their t values are treated as ascending; the first node
        // whose t reaches the clamped progress ends the segment.
        val clamped = t.coerceIn(0.0F, 1.0F)
        var prev = points[0]
        for (i in 1 until points.size) {
            val next = points[i]
            if (clamped <= next.t) {
                val denom = next.t - prev.t
                // Two nodes sharing a t form a zero-length segment, and segT 0 picks the earlier
                // node. Example: node t values 0, 0.5, 1 and t = 0.75 select the second segment
                // with segT = 0.25 / 0.5 = 0.5.
                val segT = if (denom <= 1.0e-6F) 0.0F else (clamped - prev.t) / denom
                val p = lerpVec3(prev.pointWorld, next.pointWorld, segT)
                val n = lerpNormal(prev.normalWorld, next.normalWorld, segT)
                return p to n
            }
            prev = next
        }
        // Reached only when progress exceeds every node's t, e.g. when the last node's t is below
        // 1.
        val last = points.last()
        return last.pointWorld to last.normalWorld
    }

    /**
     * 标准三次贝塞尔：B(t) = (1-t)³·P0 + 3(1-t)²t·P1 + 3(1-t)t²·P2 + t³·P3
     *
     * [t] 钳制到 [0, 1]。
     */
    fun cubicBezier(p0: Vec3, p1: Vec3, p2: Vec3, p3: Vec3, t: Float): Vec3 {
        // The four weights sum to 1, so t = 0 returns p0 and t = 1 returns p3 exactly.
        val clampedT = t.coerceIn(0.0F, 1.0F)
        val u = 1.0F - clampedT
        val tt = clampedT * clampedT
        val uu = u * u
        val uuu = uu * u
        val ttt = tt * clampedT
        return p0.scale(uuu.toDouble())
            .add(p1.scale(3.0 * uu * clampedT))
            .add(p2.scale(3.0 * u * tt))
            .add(p3.scale(ttt.toDouble()))
    }

    /**
     * 三次贝塞尔曲线插值（高度一致版：apex.y 动态取 max + clearance）。
     *
     * 这里的「采样时实时计算控制点」方式：
     * - 每次采样时从 [path] 首尾节点重新计算控制点 → 即使 SubAngle 方向变化，曲线自动适配
     * - apex.y 使用路径 y-max 动态取值 → 不同平台形认角度时高度仍可安全抬到最高平面之上
     *
     * @param path      步进路径快照（锁定时刻快照）
     * @param t         步进进度 [0, 1]
     * @param swingHeight 期望的摆动高度（crest 超出端点 y-max 的额外高度）
     * @return (落点世界坐标, 平面法线)
     */
    fun samplePathWithBezier(path: List<FootPathPoint>, t: Float, swingHeight: Double = 0.15): Pair<Vec3, Vec3?>? {
        // Unlike samplePath, an empty path returns null here.
        if (path.isEmpty()) return null
        if (path.size < 2) return samplePath(path, t)

        // peakY example: endpoint y 0 and 0.5 with no higher node and the default swingHeight 0.15
        // give 0.5 + 0.15 + 0.05 = 0.7.
        val p0 = path.first().pointWorld
        val p3 = path.last().pointWorld

        // 高度一致版控制点：apex.y 动态取路径 y-max（含首尾）
        val peakY = max(p0.y, max(p3.y, path.maxOf { it.pointWorld.y })) + swingHeight + 0.05

        // 方向向量（用于横向偏移放置 P1/P2）
        val distVec = p3.subtract(p0)
        val dist = distVec.length()
        // When the endpoints coincide the direction is zero, so both control points sit directly
        // above the endpoints and the curve becomes a vertical arc.
        val dir = if (dist > 1.0e-6) distVec.scale(1.0 / dist) else Vec3.ZERO

        // P1/P2：沿 p0→p3 方向前进/后退一定距离处放置，但高度统一为 peakY
        val p1 = p0.add(dir.scale(dist * 0.15)).add(0.0, peakY - p0.add(dir.scale(dist * 0.15)).y, 0.0)
        val p2 = p3.subtract(dir.scale(dist * 0.15)).add(0.0, peakY - p3.subtract(dir.scale(dist * 0.15)).y, 0.0)

        // cubicBezier clamps t itself, so out-of-range progress pins the foot at an endpoint.
        val pos = cubicBezier(p0, p1, p2, p3, t)

        // 法线使用线性采样（贝塞尔仅用于位置）
        val n = samplePath(path, t).second
        return pos to n
    }

    /**
     * 计算贝塞尔控制点（高度一致版 — 用于渲染显示）。
     *
     * @param path       步进路径快照
     * @param swingHeight 期望摆动高度
     * @return 4 控制点 (p0, p1, p2, p3) 或 null
     */
    fun computeBezierControlPoints(path: List<FootPathPoint>, swingHeight: Double = 0.15): BezierControlPoints? {
        // Fewer than two nodes cannot define a curve, so nothing is drawn.
        if (path.size < 2) return null

        val p0 = path.first().pointWorld
        val p3 = path.last().pointWorld

        // 高度一致版：apex.y 动态取路径 y-max（含首尾）+ swingHeight + clearance
        val peakY = max(p0.y, max(p3.y, path.maxOf { it.pointWorld.y })) + swingHeight + 0.05

        val distVec = p3.subtract(p0)
        val dist = distVec.length()
        val dir = if (dist > 1.0e-6) distVec.scale(1.0 / dist) else Vec3.ZERO

        // Same formulas as samplePathWithBezier so the displayed control polygon matches the
        // sampled arc.
        val p1 = p0.add(dir.scale(dist * 0.15)).add(0.0, peakY - p0.add(dir.scale(dist * 0.15)).y, 0.0)
        val p2 = p3.subtract(dir.scale(dist * 0.15)).add(0.0, peakY - p3.subtract(dir.scale(dist * 0.15)).y, 0.0)

        return BezierControlPoints(p0, p1, p2, p3)
    }

    /** 贝塞尔曲线控制点（用于渲染） */
    data class BezierControlPoints(
        val p0: Vec3,  // 起点
        val p1: Vec3,  // 控制点 1
        val p2: Vec3,  // 控制点 2
        val p3: Vec3,  // 终点
    )

    /**
     * 碰撞避障轨迹采样：当前方存在台阶/悬崖等障碍时，先边推进边抬升到清障高度，再落向终点。
     *
     * @param path            步进路径快照
     * @param t               当前步进进度 [0, 1]
     * @param boxHalfWidth    Hitbox XZ 半宽度
     * @param boxHalfHeight   Hitbox Y 半高度
     * @param clearance       额外抬腿余量
     * @param stepEdgeDistance 已探测的台阶边缘水平距离
     * @param stepHeight      已探测的台阶高度
     */
    fun samplePathWithCollisionAvoidance(
        path: List<FootPathPoint>,
        t: Float,
        boxHalfWidth: Double,
        boxHalfHeight: Double,
        clearance: Double = 0.02,
        stepEdgeDistance: Double? = null,
        stepHeight: Double? = null,
    ): Pair<Vec3, Vec3?>? {
        /**
         * An empty path returns null and a single node returns that node, matching
         * samplePathWithBezier.
         */
        if (path.isEmpty()) return null
        if (path.size < 2) return samplePath(path, t)

        val p0 = path.first().pointWorld
        val p3 = path.last().pointWorld

        // 优先使用传入的台阶边缘距离/高度；未传入（或非有限值）时从路径节点推算
        val hasDetectedEdge = stepEdgeDistance != null && stepHeight != null
            && stepEdgeDistance.isFinite() && stepHeight.isFinite()

        // fallback：取第一个高于起点的路径节点（仅当未传入探测值时使用）
        val stepEdgePoint: Vec3?
        if (hasDetectedEdge) {
            stepEdgePoint = null // 不需要路径点，直接用 stepEdgeDistance + stepHeight
        } else {
            stepEdgePoint = if (path.size > 2) {
                // The fallback edge is the first node more than 0.01 above the start, else the
                // second node. A two-node path uses the end point as the edge.
                path.firstOrNull { it.pointWorld.y > p0.y + 0.01 }?.pointWorld ?: path[1].pointWorld
            } else {
                p3
            }
        }

        // L/H 计算
        val L: Double
        val riseStep: Double
        if (hasDetectedEdge) {
            // 使用传入的边缘距离和台阶高度
            L = stepEdgeDistance!!.coerceAtLeast(0.0)
            riseStep = stepHeight!!.coerceAtLeast(0.0)
        } else {
            // L is the horizontal distance from the start to the fallback edge point.
            val dx_edge = stepEdgePoint!!.x - p0.x
            val dz_edge = stepEdgePoint.z - p0.z
            L = sqrt(dx_edge * dx_edge + dz_edge * dz_edge)
            riseStep = (stepEdgePoint.y - p0.y).coerceAtLeast(0.0)
        }
        // 清障高度 = 台阶顶面 + clearance
        // 使用探测的台阶高度时，clearanceY 基于 p0.y + 台阶高度
        val clearanceY = if (hasDetectedEdge) {
            // Example: p0.y = 64, stepHeight 0.5 and the default clearance 0.02 give clearanceY =
            // 64.52.
            p0.y + riseStep + clearance
        } else {
            max(stepEdgePoint!!.y, p0.y) + clearance
        }
        /**
         * In the fallback case an edge below the start is raised to p0.y by the max above, so the
         * lift is just the clearance.
         */
        val riseHeight = (clearanceY - p0.y).coerceAtLeast(0.0)

        val tClamped = t.coerceIn(0.0F, 1.0F).toDouble()
        val dx = p3.x - p0.x
        val dz = p3.z - p0.z
        /**
         * totalL is the horizontal length of the whole step and sets how much of t the climb
         * takes.
         */
        val totalL = sqrt(dx * dx + dz * dz)

        // 边缘过近：停在起点 XZ，仅沿 Y 线性插值
        if (L < 0.1) {
            // With the edge under 0.1 away, only height changes, so the foot rises or sinks in
            // place.
            val y = p0.y + (p3.y - p0.y) * tClamped
            val pos = Vec3(p0.x, y, p0.z)
            val n = samplePath(path, t).second
            return pos to n
        }

        // 净距离判定：Hitbox XZ 半宽 > 台阶距离，视为无路可走
        val netDistance = L - boxHalfWidth
        /**
         * netDistance is the horizontal room left once the box's half width is taken off. Example:
         * L = 0.3 and boxHalfWidth = 0.3 leave 0, which selects the vertical lift.
         */
        if (netDistance < 0.05) {
            // 垂直抬腿跨越
            val liftRatio = (tClamped / 0.7).coerceAtMost(1.0)
            val y = p0.y + riseHeight * liftRatio
            val crossRatio = ((tClamped - 0.7) / 0.3).coerceIn(0.0, 1.0)
            val x = p0.x + dx * crossRatio
            val z = p0.z + dz * crossRatio
            val finalY = clearanceY + (p3.y - clearanceY) * crossRatio
            val pos = Vec3(x, if (tClamped < 0.7) y else finalY, z)
            val n = samplePath(path, t).second
            return pos to n
        }

        // 连续避障：分段插值
        val range1End = (netDistance / totalL).coerceIn(0.1, 0.9)
        val dirX = if (totalL > 1.0e-6) dx / totalL else 0.0
        val dirZ = if (totalL > 1.0e-6) dz / totalL else 0.0

        /**
         * Slope angle whose tangent is riseHeight / netDistance, used to set the climb height
         * below.
         */
        val maxLiftAngle = atan2(riseHeight, netDistance)

        val pos: Vec3
        if (tClamped <= range1End) {
            val subT = tClamped
            // hDist grows linearly with t and reaches netDistance at range1End, the turning point.
            val hDist = netDistance * (subT / range1End)
            val x = p0.x + dirX * hDist
            val z = p0.z + dirZ * hDist
            // Height climbs at the slope riseHeight/netDistance, so it reaches clearanceY after
            // netDistance of horizontal travel; hDist is scaled so that this happens exactly at
            // range1End.
            val y = p0.y + hDist * kotlin.math.tan(maxLiftAngle)
            pos = Vec3(x, y, z)
        } else {
            // Progress is rescaled to 0..1 after the turning point. With range1End 0.4, t = 0.7
            // gives subT 0.5.
            val subT = (tClamped - range1End) / (1.0 - range1End)
            // The turning point is netDistance along the step direction at clearanceY. The foot
            // then moves in a straight line from there to p3.
            val p1x = p0.x + dirX * netDistance
            val p1z = p0.z + dirZ * netDistance
            val x = p1x + (p3.x - p1x) * subT
            val z = p1z + (p3.z - p1z) * subT
            val y = clearanceY + (p3.y - clearanceY) * subT
            pos = Vec3(x, y, z)
        }

        /**
         * The normal comes from the linear path sample, independent of the shaped position.
         */
        val n = samplePath(path, t).second
        return pos to n
    }

    /**
     * 计算碰撞避障曲线的显示控制点（渲染用）。
     *
     * @param path           步进路径快照
     * @param boxHalfWidth   Hitbox XZ 半宽度
     * @param boxHalfHeight  Hitbox Y 半高度
     * @return 起点、转折点、终点及避障参数，或 null
     */
    fun computeCollisionAvoidanceControlPoints(
        path: List<FootPathPoint>,
        boxHalfWidth: Double,
        boxHalfHeight: Double,
        clearance: Double = 0.02,
        stepEdgeDistance: Double? = null,
        stepHeight: Double? = null,
    ): CollisionAvoidanceControlPoints? {
        if (path.size < 2) return null

        val p0 = path.first().pointWorld
        val p3 = path.last().pointWorld
        val dx = p3.x - p0.x
        val dz = p3.z - p0.z
        // totalL is the horizontal start-to-end distance. Unlike the sampler, it also decides the
        // too-close case below.
        val totalL = kotlin.math.sqrt(dx * dx + dz * dz)

        // 同采样函数：优先使用传入的探测值
        val hasDetectedEdge = stepEdgeDistance != null && stepHeight != null
            && stepEdgeDistance.isFinite() && stepHeight.isFinite()

        val stepEdgePoint: Vec3?
        if (hasDetectedEdge) {
            stepEdgePoint = null
        } else {
            stepEdgePoint = if (path.size > 2) {
                path.firstOrNull { it.pointWorld.y > p0.y + 0.01 }?.pointWorld ?: path[1].pointWorld
            } else {
                p3
            }
        }

        val L: Double
        val riseStep: Double
        if (hasDetectedEdge) {
            L = stepEdgeDistance!!.coerceAtLeast(0.0)
            riseStep = stepHeight!!.coerceAtLeast(0.0)
        } else {
            val dxEdge = stepEdgePoint!!.x - p0.x
            val dzEdge = stepEdgePoint.z - p0.z
            L = kotlin.math.sqrt(dxEdge * dxEdge + dzEdge * dzEdge)
            riseStep = (stepEdgePoint.y - p0.y).coerceAtLeast(0.0)
        }
        // 同采样函数：clearanceY 基于台阶高度
        val clearanceY = if (hasDetectedEdge) {
            p0.y + riseStep + clearance
        } else {
            max(stepEdgePoint!!.y, p0.y) + clearance
        }
        val riseHeight = (clearanceY - p0.y).coerceAtLeast(0.0)

        // 距离过近：转折点位于起点正上方
        if (totalL < 0.1 || L < 0.1) {
            // A step or edge under 0.1 away puts the apex directly above the start. An angle of
            // π/2 marks a purely vertical lift.
            val apex = Vec3(p0.x, clearanceY, p0.z)
            return CollisionAvoidanceControlPoints(
                start = p0,
                apex = apex,
                end = p3,
                netDistance = 0.0,
                riseHeight = riseHeight,
                avoidanceAngle = kotlin.math.PI / 2.0,
            )
        }

        val netDistance = L - boxHalfWidth
        if (netDistance < 0.05) {
            // 原地抬腿
            val apex = Vec3(p0.x, clearanceY, p0.z)
            // Reported netDistance is floored at 0 even when the box overlaps the edge.
            return CollisionAvoidanceControlPoints(p0, apex, p3, netDistance.coerceAtLeast(0.0), riseHeight, kotlin.math.PI / 2.0)
        }

        // apex 在水平推进 netDistance 处，高度为 clearanceY
        val dirX = if (totalL > 1.0e-6) dx / totalL else 0.0
        val dirZ = if (totalL > 1.0e-6) dz / totalL else 0.0
        // The apex is the sampler's turning point: netDistance along the step at clearanceY,
        // reached at t = range1End.
        val apex = Vec3(p0.x + dirX * netDistance, clearanceY, p0.z + dirZ * netDistance)

        // Matches the sampler's maxLiftAngle.
        val avoidanceAngle = if (netDistance > 1.0e-6) atan2(riseHeight, netDistance) else kotlin.math.PI / 2.0

        return CollisionAvoidanceControlPoints(p0, apex, p3, netDistance, riseHeight, avoidanceAngle)
    }

    /** 碰撞避障控制点（渲染用） */
    data class CollisionAvoidanceControlPoints(
        val start: Vec3,               // 起点 P0
        val apex: Vec3,                // 转折点（抬腿顶部）
        val end: Vec3,                 // 终点 P3
        val netDistance: Double,       // 水平净距离
        val riseHeight: Double,        // 垂直抬升高度
        val avoidanceAngle: Double,    // 避碰角度（弧度）
    )
}
