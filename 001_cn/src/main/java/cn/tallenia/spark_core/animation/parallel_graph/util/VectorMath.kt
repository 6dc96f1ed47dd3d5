package cn.tallenia.spark_core.animation.parallel_graph.util

import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.sqrt

import net.minecraft.world.phys.Vec3

import org.joml.Quaternionf
import org.joml.Vector3f

/**
 * Pure vector math utilities.
 *
 * All functions are stateless and side-effect free.
 */
object VectorMath {

    const val EPSILON = 1e-6

    /**
     * Find the intersection of a line with a plane defined by a point and normal.
     *
     * @param lineStart Start point of the line
     * @param lineDir Direction of the line (does not need to be normalized)
     * @param planePoint A point on the plane
     * @param planeNormal Normal vector of the plane
     * @return The intersection point, or lineStart if line is parallel to plane
     */
    fun linePlaneIntersection(
        lineStart: Vec3,
        lineDir: Vec3,
        planePoint: Vec3,
        planeNormal: Vec3
    ): Vec3 {
        val denom = planeNormal.dot(lineDir)
        // Near-parallel lines have no usable intersection, so the start point stands in rather
        // than dividing by almost zero.
        if (abs(denom) < EPSILON) {
            // Line is parallel to plane
            return lineStart
        }
        // t is in units of lineDir, so the result can lie before the start or beyond a given end
        // point.
        val t = planeNormal.dot(planePoint.subtract(lineStart)) / denom
        return lineStart.add(lineDir.scale(t))
    }

    /**
     * Convenience: line defined by two points.
     */
    fun linePlaneIntersectionUE(
        lineStart: Vec3,
        lineEnd: Vec3,
        planePoint: Vec3,
        planeNormal: Vec3
    ): Vec3 {
        // The direction is not normalized; t = 1 corresponds to lineEnd.
        val dir = lineEnd.subtract(lineStart)
        return linePlaneIntersection(lineStart, dir, planePoint, planeNormal)
    }

    /**
     * Project a point onto a plane.
     *
     * @param point The point to project
     * @param planeOrigin A point on the plane
     * @param planeNormal Normal vector of the plane (must be normalized)
     * @return The projected point on the plane
     */
    fun pointPlaneProject(
        point: Vec3,
        planeOrigin: Vec3,
        planeNormal: Vec3
    ): Vec3 {
        // Subtracting distance along the normal gives the projection only when planeNormal has
        // unit length; otherwise the result is scaled wrongly.
        val distance = (point.subtract(planeOrigin)).dot(planeNormal)
        return point.subtract(planeNormal.scale(distance))
    }

    /**
     * Get signed distance from a point to a plane.
     * Positive = point is in the normal direction from plane.
     * Negative = point is opposite to normal.
     */
    fun pointPlaneDistance(
        point: Vec3,
        planeOrigin: Vec3,
        planeNormal: Vec3
    ): Double {
        return planeNormal.dot(point.subtract(planeOrigin))
    }

    /**
     * Find the quaternion that rotates from to to.
     *
     * @param from Source direction (should be normalized)
     * @param to Target direction (should be normalized)
     * @return Quaternion representing the rotation from from to to
     */
    fun findRotationBetweenVectors(from: Vec3, to: Vec3): Quaternionf {
        val dot = from.dot(to).toFloat()
        
        // If vectors are nearly identical, return identity
        if (dot > 0.9999f) {
            return Quaternionf()
        }
        
        // If vectors are nearly opposite, rotate 180 degrees around any perpendicular axis
        if (dot < -0.9999f) {
            // For opposite vectors the cross product is near zero, so a perpendicular axis is
            // built from X, or from Y when from lies along X.
            var axis = Vec3(1.0, 0.0, 0.0).cross(from)
            if (axis.lengthSqr() < 1e-6) {
                axis = Vec3(0.0, 1.0, 0.0).cross(from)
            }
            axis = axis.normalize()
            return Quaternionf().setAngleAxis(
                PI.toFloat(),
                axis.x.toFloat(), axis.y.toFloat(), axis.z.toFloat()
            )
        }

        // General case: compute axis-angle from cross product and dot product
        val axis = from.cross(to)
        // s = sqrt(2(1+cosθ)) = 2cos(θ/2), so w = cos(θ/2) and the cross product (length sinθ)
        // divided by s gives sin(θ/2)·axis. Example: 90° gives dot 0, s ≈ 1.414, w ≈ 0.707.
        val s = sqrt((1.0 + dot.toDouble()) * 2.0).toFloat()
        val q = Quaternionf(
            (axis.x / s).toFloat(),
            (axis.y / s).toFloat(),
            (axis.z / s).toFloat(),
            s / 2.0f
        )
        // Normalizing corrects drift from inputs that are not exactly unit length.
        return q.normalize()
    }

    /**
     * Apply a quaternion rotation to a direction vector.
     *
     * @param q The rotation quaternion
     * @param v The vector to rotate
     * @return The rotated vector
     */
    fun rotateVector(q: Quaternionf, v: Vec3): Vec3 {
        // The vector is narrowed to float for JOML, so the result carries float precision.
        val joml = Vector3f(v.x.toFloat(), v.y.toFloat(), v.z.toFloat())
        joml.rotate(q)
        return Vec3(joml.x.toDouble(), joml.y.toDouble(), joml.z.toDouble())
    }

    /**
     * Safe normalize: returns fallback if vector is too small.
     */
    fun safeNormalize(v: Vec3, fallback: Vec3 = Vec3.ZERO): Vec3 {
        val lenSq = v.lengthSqr()
        // The threshold 1e-12 on the squared length matches a length under 1e-6.
        return if (lenSq < 1e-12) fallback else v.normalize()
    }

    /**
     * Distance between two points in 3D space.
     */
    fun distance(a: Vec3, b: Vec3): Double {
        return a.distanceTo(b)
    }

    fun distanceSquared(a: Vec3, b: Vec3): Double {
        return a.distanceToSqr(b)
    }

    /**
     * Linear interpolation between two floats.
     */
    fun lerp(a: Float, b: Float, t: Float): Float {
        return a + (b - a) * t
    }

    /**
     * Linear interpolation between two Vec3s.
     */
    fun lerp(a: Vec3, b: Vec3, t: Double): Vec3 {
        return Vec3(
            a.x + (b.x - a.x) * t,
            a.y + (b.y - a.y) * t,
            a.z + (b.z - a.z) * t
        )
    }

    /**
     * Orient a direction vector along the floor plane:
     *
     *   Axis = cross(Normal, Direction)
     *   If |Axis|^2 < eps -> return Direction
     *   Return normalize(cross(Axis, Normal)), falling back to Direction
     */
    fun orientDirectionByFloorNormal(direction: Vec3, floorNormal: Vec3): Vec3 {
        val halfRotation = floorNormal.cross(direction)
        // The check is on the squared length against EPSILON, so it treats directions as parallel
        // at about 1e-3 length, which is coarser than in safeNormalize.
        if (halfRotation.lengthSqr() < EPSILON) return direction
        // cross(cross(N, D), N) is D with its normal component removed, giving the direction along
        // the floor.
        val outward = halfRotation.cross(floorNormal)
        return safeNormalize(outward, direction)
    }
}
