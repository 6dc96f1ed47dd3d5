/*
 * Blends a view rotation and an animation rotation, each given as x, y, z Euler angles in radians.
 * It converts both to quaternions, slerps between them by a sanitized weight and converts the
 * result back to Euler angles. The angles chosen are the equivalent pair nearest a reference, so
 * results do not jump by whole turns between calls.
 */
package cn.tallenia.spark_core.animation.vanilla

import cn.tallenia.spark_core.util.math.toEuler
import net.minecraft.world.phys.Vec3
import org.joml.Quaternionf
import kotlin.math.PI
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin

internal object HeadLookRotationBlend {

    fun blend(viewRotation: Vec3, animationRotation: Vec3, animationWeight: Float, referenceRotation: Vec3): Vec3 {
        val blended = blendQuaternion(viewRotation, animationRotation, animationWeight)
        return closestEquivalentEuler(blended, referenceRotation)
    }

    internal fun blendQuaternion(
        viewRotation: Vec3,
        animationRotation: Vec3,
        animationWeight: Float,
    ): Quaternionf {
        val weight = sanitizeWeight(animationWeight)
        return Quaternionf(toQuaternion(viewRotation))
            .slerp(toQuaternion(animationRotation), weight)
            .normalize()
    }

    internal fun sanitizeWeight(animationWeight: Float): Float {
        // A NaN or infinite weight becomes 0, which makes the view rotation win; finite weights
        // are clamped to [0, 1].
        return if (animationWeight.isFinite()) animationWeight.coerceIn(0f, 1f) else 0f
    }

    // Picks whichever of the two equivalent Euler triples lies closest to the reference rotation
    internal fun closestEquivalentEuler(rotation: Quaternionf, referenceRotation: Vec3): Vec3 {
        val euler = rotation.toEuler()
        val canonical = Vec3(euler.x.toDouble(), euler.y.toDouble(), euler.z.toDouble())
        // The alternate triple adds a half turn to x and z and reflects y about π/2.
        val mirrored = Vec3(
            canonical.x + PI,
            PI - canonical.y,
            canonical.z + PI,
        )

        val primary = unwrapToReference(canonical, referenceRotation)
        val alternate = unwrapToReference(mirrored, referenceRotation)
        // On a tie the canonical triple is kept.
        return if (primary.distanceSquared(referenceRotation) <= alternate.distanceSquared(referenceRotation)) {
            primary
        } else {
            alternate
        }
    }

    internal fun toQuaternion(rotation: Vec3): Quaternionf {
        // Applies the z, y and x axis rotations to an identity quaternion, passing the Vec3
        // components in reverse order.
        return Quaternionf()
            .rotateZYX(rotation.z.toFloat(), rotation.y.toFloat(), rotation.x.toFloat())
    }

    private fun unwrapToReference(rotation: Vec3, reference: Vec3): Vec3 {
        return Vec3(
            unwrapAngle(rotation.x, reference.x),
            unwrapAngle(rotation.y, reference.y),
            unwrapAngle(rotation.z, reference.z),
        )
    }

    // Shifts the angle by whole turns so it lies within PI of the reference
    private fun unwrapAngle(angle: Double, reference: Double): Double {
        val delta = angle - reference
        // atan2(sin, cos) wraps delta into (−π, π]. For example, an angle of 350° with a reference
        // of 10° gives a delta of 340°, which wraps to −20°, so the result is −10°.
        return reference + atan2(sin(delta), cos(delta))
    }

    private fun Vec3.distanceSquared(other: Vec3): Double {
        val dx = x - other.x
        val dy = y - other.y
        val dz = z - other.z
        return dx * dx + dy * dy + dz * dz
    }
}
