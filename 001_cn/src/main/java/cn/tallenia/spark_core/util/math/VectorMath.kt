package cn.tallenia.spark_core.util.math

import net.minecraft.world.phys.Vec3
import org.joml.Quaternionf
import org.joml.Vector3f

/**
 * Vector helpers on Minecraft vectors for the stride and space nodes.
 */
object VectorMath {

    fun rotateVector(rotation: Quaternionf, v: Vec3): Vec3 {
        // Goes through floats, so doubles lose precision.
        val out = rotation.transform(Vector3f(v.x.toFloat(), v.y.toFloat(), v.z.toFloat()))
        return Vec3(out.x.toDouble(), out.y.toDouble(), out.z.toDouble())
    }

    /** The unit vector of [v], or [fallback] when [v] is (nearly) zero. */
    fun safeNormalize(v: Vec3, fallback: Vec3): Vec3 {
        val len = v.length()
        // Below 1e-8 the direction is unreliable, so fallback is returned.
        return if (len < 1.0e-8) fallback else v.scale(1.0 / len)
    }

    fun lerp(a: Vec3, b: Vec3, t: Double): Vec3 = a.add(b.subtract(a).scale(t))

    /** The point projected onto the plane through [planeOrigin] with normal [planeNormal]. */
    fun pointPlaneProject(point: Vec3, planeOrigin: Vec3, planeNormal: Vec3): Vec3 {
        // A zero normal falls back to +Y.
        val n = safeNormalize(planeNormal, Vec3(0.0, 1.0, 0.0))
        return point.subtract(n.scale(point.subtract(planeOrigin).dot(n)))
    }

    /** Where the line through [linePoint] along [lineDirection] meets the plane; [linePoint] when parallel. */
    fun linePlaneIntersection(linePoint: Vec3, lineDirection: Vec3, planePoint: Vec3, planeNormal: Vec3): Vec3 {
        val denom = lineDirection.dot(planeNormal)
        // A line parallel to the plane, or lying in it, returns linePoint.
        if (kotlin.math.abs(denom) < 1.0e-9) return linePoint
        // t may be negative: this is a line, not a ray. The normal need not be unit length, since
        // it cancels.
        val t = planePoint.subtract(linePoint).dot(planeNormal) / denom
        return linePoint.add(lineDirection.scale(t))
    }

    /** The direction laid into the floor plane, as a unit vector; unchanged when it stands on the normal. */
    fun orientDirectionByFloorNormal(direction: Vec3, floorNormal: Vec3): Vec3 {
        val n = safeNormalize(floorNormal, Vec3(0.0, 1.0, 0.0))
        val projected = direction.subtract(n.scale(direction.dot(n)))
        return safeNormalize(projected, direction)
    }

    /** The shortest rotation that turns [from] onto [to]. */
    fun findRotationBetweenVectors(from: Vec3, to: Vec3): Quaternionf {
        return Quaternionf().rotationTo(
            Vector3f(from.x.toFloat(), from.y.toFloat(), from.z.toFloat()).normalize(),
            Vector3f(to.x.toFloat(), to.y.toFloat(), to.z.toFloat()).normalize(),
        )
    }
}
