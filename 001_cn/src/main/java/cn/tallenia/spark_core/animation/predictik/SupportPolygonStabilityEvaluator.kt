package cn.tallenia.spark_core.animation.predictik

import net.minecraft.world.phys.Vec3
import kotlin.math.hypot

/**
 * Judges whether an effector may lift by the support polygon left behind: the planar convex hull
 * of the contacts that stay grounded. With three or more remaining contacts the body's centre of
 * mass must lie inside the hull (STABLE) or within [marginalDistance] of it (MARGINAL); farther out
 * the lift is refused (UNSTABLE). One or two remaining contacts give no area to balance over, so
 * they are reported MARGINAL and the lift is left to the gait (bipeds walk on one foot).
 */
class SupportPolygonStabilityEvaluator(
    private val marginalDistance: Double = 0.1,
) : PredictIkStabilityEvaluator {

    override fun evaluate(
        groundedContacts: Collection<PredictIkSupportContact>,
        candidateLiftedEffectorId: EffectorId?,
        bodyCenterOfMassWorld: Vec3,
    ): PredictIkStabilityEvaluation {
        // A null candidate keeps every contact. Every contact sharing the candidate's id is
        // removed.
        val remaining = groundedContacts.filter { it.effectorId != candidateLiftedEffectorId }
        // Duplicate ids merge, and the first-seen order is kept.
        val groundedIds = remaining.mapTo(linkedSetOf()) { it.effectorId }
        // The hull is taken on x/z only, so contact heights do not matter.
        val hull = planarConvexHull(remaining.map { it.pointWorld })
        fun result(state: PredictIkStabilityState, reason: String, canLift: Boolean, distance: Double?) =
            PredictIkStabilityEvaluation(
                state = state,
                reason = reason,
                canLift = canLift,
                candidateLiftedEffectorId = candidateLiftedEffectorId,
                groundedEffectorIds = groundedIds,
                contactPolygon = hull,
                bodyCenterOfMassWorld = bodyCenterOfMassWorld,
                distanceToSupportPolygon = distance,
            )
        if (hull.isEmpty()) {
            // With no contact left the lift is refused and no distance is reported.
            return result(PredictIkStabilityState.UNSTABLE, "no_grounded_support", false, null)
        }
        val distance = planarDistanceToPolygon(bodyCenterOfMassWorld, hull)
        if (hull.size < 3) {
            // One or two hull points always allow the lift, however far the centre of mass lies.
            return result(PredictIkStabilityState.MARGINAL, if (hull.size == 1) "point_support" else "line_support", true, distance)
        }
        return when {
            // STABLE only when the centre of mass is inside or on the hull, where the distance is
            // exactly 0.
            distance <= 0.0 -> result(PredictIkStabilityState.STABLE, "com_inside_support_polygon", true, 0.0)
            // A distance exactly equal to marginalDistance still counts as MARGINAL.
            distance <= marginalDistance -> result(PredictIkStabilityState.MARGINAL, "com_near_support_polygon", true, distance)
            else -> result(PredictIkStabilityState.UNSTABLE, "com_outside_support_polygon", false, distance)
        }
    }

    /** Andrew's monotone chain on x/z; collinear and repeated points are dropped. */
    private fun planarConvexHull(points: List<Vec3>): List<Vec3> {
        // Contacts at the same x/z but different heights collapse into one point.
        val sorted = points.distinctBy { it.x to it.z }.sortedWith(compareBy({ it.x }, { it.z }))
        // One or two distinct points are returned as they are and treated as point or line
        // support.
        if (sorted.size < 3) return sorted
        fun cross(o: Vec3, a: Vec3, b: Vec3) = (a.x - o.x) * (b.z - o.z) - (a.z - o.z) * (b.x - o.x)
        val lower = ArrayList<Vec3>()
        for (p in sorted) {
            // "<= 0" also drops collinear points, so three contacts in a row give a two-point hull
            // and are reported as line_support.
            while (lower.size >= 2 && cross(lower[lower.size - 2], lower.last(), p) <= 0) lower.removeAt(lower.size - 1)
            lower += p
        }
        val upper = ArrayList<Vec3>()
        for (p in sorted.asReversed()) {
            while (upper.size >= 2 && cross(upper[upper.size - 2], upper.last(), p) <= 0) upper.removeAt(upper.size - 1)
            upper += p
        }
        // Each chain ends with the other chain's first point, so dropping those closes the loop
        // without repeats, counter-clockwise in x/z.
        return lower.dropLast(1) + upper.dropLast(1)
    }

    /** Zero inside the polygon, otherwise the planar distance to its nearest edge or point. */
    private fun planarDistanceToPolygon(point: Vec3, polygon: List<Vec3>): Double {
        if (polygon.size == 1) return hypot(point.x - polygon[0].x, point.z - polygon[0].z)
        // One or two points never count as inside.
        var inside = polygon.size >= 3
        var nearest = Double.POSITIVE_INFINITY
        for (i in polygon.indices) {
            val a = polygon[i]
            val b = polygon[(i + 1) % polygon.size]
            val ex = b.x - a.x
            val ez = b.z - a.z
            // Counter-clockwise hull: a point right of any edge lies outside.
            if (ex * (point.z - a.z) - ez * (point.x - a.x) < 0) inside = false
            val lengthSq = ex * ex + ez * ez
            // Clamping makes t pick the nearest point on the edge, endpoints included.
            val t = if (lengthSq <= 0.0) 0.0 else (((point.x - a.x) * ex + (point.z - a.z) * ez) / lengthSq).coerceIn(0.0, 1.0)
            nearest = minOf(nearest, hypot(point.x - (a.x + ex * t), point.z - (a.z + ez * t)))
        }
        // On the square (0,0),(1,0),(1,1),(0,1), a centre at (1.05, 0.5) is right of edge
        // (1,0)→(1,1) and 0.05 away. A point exactly on an edge counts as inside.
        return if (inside) 0.0 else nearest
    }
}
