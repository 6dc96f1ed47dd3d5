/*
 * Turns an animated head toward a desired world orientation while limiting yaw measured in a
 * reference frame. solve combines the parent and animated local rotations into the animated world
 * rotation. It expresses the desired +Z forward in the reference frame, splits it into pitch and
 * yaw, clamps the yaw and maps the rebuilt direction back to world space. A basis is built around
 * that forward, keeping the animated up where it can, and is slerped with the animated pose by a
 * weight that fades past the limit. The result is given in world space and relative to the parent,
 * with the yaw values, weight and fallback flag alongside.
 */
package cn.tallenia.spark_core.animation.vanilla

import org.joml.Matrix3f
import org.joml.Quaternionf
import org.joml.Vector3f
import kotlin.math.PI
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

internal object HeadAimSolver {

    /**
     * combinedLocalRotation is worldRotation relative to the parent; the yaw, weight and fallback
     * fields record how that rotation was reached.
     */
    internal data class Result(
        val combinedLocalRotation: Quaternionf,
        val worldRotation: Quaternionf,
        val animatedWorldRotation: Quaternionf,
        val rawYawRad: Float,
        val limitedYawRad: Float,
        val aimWeight: Float,
        val usedFallbackUp: Boolean,
    )

    internal fun solve(
        animatedLocalRotation: Quaternionf,
        parentWorldRotation: Quaternionf,
        referenceWorldRotation: Quaternionf,
        desiredWorldRotation: Quaternionf,
        maxYawRad: Float?,
    ): Result {
        /**
         * The inputs are copied before normalizing because JOML mutates the receiver, so the
         * caller's quaternions stay unchanged.
         */
        val parent = Quaternionf(parentWorldRotation).normalize()
        val referenceWorld = Quaternionf(referenceWorldRotation).normalize()
        val animatedLocal = Quaternionf(animatedLocalRotation).normalize()
        val animatedWorld = Quaternionf(parent).mul(animatedLocal).normalize()

        val desiredForwardWorld = Quaternionf(desiredWorldRotation)
            .normalize()
            .transform(Vector3f(0f, 0f, 1f))
        val animatedForwardWorld = animatedWorld.transform(Vector3f(0f, 0f, 1f))
        /**
         * A zero-length or non-finite desired forward falls back to the animated forward, so the
         * head keeps its animated direction.
         */
        val desiredForwardWorldSafe = desiredForwardWorld.normalizedOr(animatedForwardWorld)

        // Express the desired forward direction in the reference frame to measure pitch and yaw
        val desiredForwardReference = Quaternionf(referenceWorld)
            .invert()
            .transform(Vector3f(desiredForwardWorldSafe))
        val forwardReference = desiredForwardReference.normalizedOr(Vector3f(0f, 0f, 1f))

        val horizontalDistance = sqrt(forwardReference.x * forwardReference.x + forwardReference.z * forwardReference.z)
        /**
         * Pitch is positive when forward points down. For example, (0, -0.707, 0.707) gives a
         * horizontal length of 0.707 and a pitch of atan2(0.707, 0.707) = π/4.
         */
        val pitchRad = atan2(-forwardReference.y.toDouble(), horizontalDistance.toDouble()).toFloat()
        /**
         * A straight up or down forward has no defined yaw, so yaw is taken as 0 instead of an
         * unstable atan2 result.
         */
        val rawYawRad = if (horizontalDistance <= EPSILON) {
            0f
        } else {
            atan2(forwardReference.x.toDouble(), forwardReference.z.toDouble()).toFloat()
        }

        /**
         * A null, infinite or NaN limit becomes π, which means no limit. A finite limit is clamped
         * to [0, π], so a negative limit locks yaw at 0.
         */
        val limitRad = (maxYawRad ?: Float.POSITIVE_INFINITY)
            .takeIf { it.isFinite() }
            ?.coerceIn(0f, PI.toFloat())
            ?: PI.toFloat()
        val limitedYawRad = rawYawRad.coerceIn(-limitRad, limitRad)
        /**
         * The weight uses the unclamped yaw, so a target far behind the limit fades the aim out
         * instead of pinning the head at the limit.
         */
        val aimWeight = aimWeightFor(rawYawRad = rawYawRad, limitRad = limitRad)

        val constrainedForwardReference = directionFromPitchYaw(
            pitchRad = pitchRad,
            yawRad = limitedYawRad,
        )
        val constrainedForwardWorld = Quaternionf(referenceWorld)
            .transform(constrainedForwardReference)
            .normalizedOr(desiredForwardWorldSafe)

        val animatedUpWorld = animatedWorld.transform(Vector3f(0f, 1f, 0f))
        val referenceUpWorld = referenceWorld.transform(Vector3f(0f, 1f, 0f))
        val aimRotation = rotationFromForwardAndAnimatedUp(
            forwardWorld = constrainedForwardWorld,
            animatedUpWorld = animatedUpWorld,
            referenceUpWorld = referenceUpWorld,
        )
        /**
         * Weights within EPSILON of 0 or 1 skip the slerp and return the exact endpoint.
         */
        val worldRotation = when {
            aimWeight >= 1f - EPSILON -> aimRotation.rotation
            aimWeight <= EPSILON -> Quaternionf(animatedWorld)
            else -> Quaternionf(animatedWorld).slerp(aimRotation.rotation, aimWeight).normalize()
        }

        /**
         * Multiplying the inverse parent by worldRotation gives the local rotation that reproduces
         * worldRotation once it is composed under the parent.
         */
        val combinedLocalRotation = Quaternionf(parent)
            .invert()
            .mul(worldRotation)
            .normalize()

        return Result(
            combinedLocalRotation = combinedLocalRotation,
            worldRotation = worldRotation,
            animatedWorldRotation = animatedWorld,
            rawYawRad = rawYawRad,
            limitedYawRad = limitedYawRad,
            aimWeight = aimWeight,
            usedFallbackUp = aimRotation.usedFallbackUp,
        )
    }

    // Full weight within the yaw limit, fading linearly to zero as the yaw approaches PI
    private fun aimWeightFor(
        rawYawRad: Float,
        limitRad: Float,
    ): Float {
        if (limitRad >= PI.toFloat() - EPSILON) {
            return 1f
        }

        val absoluteYawRad = kotlin.math.abs(rawYawRad)
        if (absoluteYawRad <= limitRad) {
            return 1f
        }

        // For example, a limit of π/2 and a yaw of 3π/4 give a fadeRange of π/2 and a weight of (π
        // − 3π/4)/(π/2) = 0.5.
        val fadeRange = PI.toFloat() - limitRad
        return ((PI.toFloat() - absoluteYawRad) / fadeRange).coerceIn(0f, 1f)
    }

    private fun directionFromPitchYaw(
        pitchRad: Float,
        yawRad: Float,
    ): Vector3f {
        // This inverts the pitch and yaw extraction in solve, so yaw 0 and pitch 0 give (0, 0, 1).
        val cosPitch = cos(pitchRad)
        return Vector3f(
            sin(yawRad) * cosPitch,
            -sin(pitchRad),
            cos(yawRad) * cosPitch,
        ).normalize()
    }

    private data class AimRotation(
        val rotation: Quaternionf,
        val usedFallbackUp: Boolean,
    )

    /**
     * Builds a rotation whose +Z is forward and whose +Y is an up vector flattened onto the plane
     * perpendicular to forward. It tries the animated up first, then the reference up, then a
     * world axis.
     */
    private fun rotationFromForwardAndAnimatedUp(
        forwardWorld: Vector3f,
        animatedUpWorld: Vector3f,
        referenceUpWorld: Vector3f,
    ): AimRotation {
        val forward = forwardWorld.normalizedOr(Vector3f(0f, 0f, 1f))
        var upCandidate = projectOnPlane(animatedUpWorld, forward)
        var usedFallbackUp = false

        if (upCandidate.lengthSquared() <= EPSILON) {
            upCandidate = projectOnPlane(referenceUpWorld, forward)
            usedFallbackUp = true
        }
        if (upCandidate.lengthSquared() <= EPSILON) {
            // World Y is used unless forward is nearly vertical, in which case X is used, so the
            // recovery axis is never close to parallel with forward.
            val recoveryUp = if (kotlin.math.abs(forward.y) < 0.95f) {
                Vector3f(0f, 1f, 0f)
            } else {
                Vector3f(1f, 0f, 0f)
            }
            upCandidate = projectOnPlane(recoveryUp, forward)
            usedFallbackUp = true
        }

        val up = upCandidate.normalize()
        /**
         * Right is up × forward, and up is then recomputed as forward × right, so the columns are
         * orthonormal as setFromNormalized requires.
         */
        val right = Vector3f(up).cross(forward).normalize()
        val recomputedUp = Vector3f(forward).cross(right).normalize()
        val rotationMatrix = org.joml.Matrix3f()
            .setColumn(0, right)
            .setColumn(1, recomputedUp)
            .setColumn(2, forward)
        val rotation = Quaternionf().setFromNormalized(rotationMatrix).normalize()
        return AimRotation(rotation = rotation, usedFallbackUp = usedFallbackUp)
    }

    /**
     * Removes the component of vector along normal. This is exact only for a unit-length normal,
     * which every caller passes.
     */
    private fun projectOnPlane(
        vector: Vector3f,
        normal: Vector3f,
    ): Vector3f = Vector3f(vector).sub(Vector3f(normal).mul(vector.dot(normal)))

    /**
     * Normalizes the receiver in place when it is finite and non-degenerate; otherwise it returns
     * a normalized copy of the fallback, leaving the fallback untouched.
     */
    private fun Vector3f.normalizedOr(fallback: Vector3f): Vector3f {
        return if (isFinite && lengthSquared() > EPSILON) {
            normalize()
        } else {
            Vector3f(fallback).normalize()
        }
    }

    private const val EPSILON = 1.0e-6f
}
