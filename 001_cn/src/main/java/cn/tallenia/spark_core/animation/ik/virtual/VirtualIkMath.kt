/*
 * Stateless vector helpers for a virtual two-bone IK chain, built on Minecraft's Vec3.
 * safeNormalize is the shared guard: it returns null for near-zero or non-finite vectors, and the
 * other helpers use ?: fallbacks on that null instead of dividing by zero. twoBoneSolve picks a
 * root-target axis and may stretch both segments. It then clamps the target distance into the
 * reachable range, bends the mid joint towards a pole made perpendicular by reject and
 * orthogonalFallback, and reports problems as warnings on the solution instead of throwing.
 */
package cn.tallenia.spark_core.animation.ik.virtual

import net.minecraft.world.phys.Vec3
import kotlin.math.abs
import kotlin.math.sqrt

internal object VirtualIkMath {

    /**
     * Returns null when the length is NaN, infinite or at most epsilon, so callers can chain
     * fallbacks with ?:.
     */
    fun safeNormalize(
        vector: Vec3,
        epsilon: Double = DEFAULT_EPSILON,
    ): Vec3? {
        val length = vector.length()
        if (!length.isFinite() || length <= epsilon) {
            return null
        }
        return vector.scale(1.0 / length)
    }

    /**
     * Removes the component of vector along axis; a degenerate axis leaves vector unchanged.
     */
    fun reject(
        vector: Vec3,
        axis: Vec3,
    ): Vec3 {
        val axisUnit = safeNormalize(axis) ?: return vector
        return vector.subtract(axisUnit.scale(vector.dot(axisUnit)))
    }

    /**
     * Projects onto the infinite line through both points, not clamped to the segment; coincident
     * points give lineStart.
     */
    fun projectPointToLine(
        point: Vec3,
        lineStart: Vec3,
        lineEnd: Vec3,
    ): Vec3 {
        val axis = lineEnd.subtract(lineStart)
        val axisUnit = safeNormalize(axis) ?: return lineStart
        val distance = point.subtract(lineStart).dot(axisUnit)
        return lineStart.add(axisUnit.scale(distance))
    }

    /**
     * Returns a unit vector perpendicular to axis: crossing with X fails when axis is parallel to
     * X, so Y is tried next; a zero axis yields +Y.
     */
    fun orthogonalFallback(axis: Vec3): Vec3 {
        val axisUnit = safeNormalize(axis) ?: return Vec3(0.0, 1.0, 0.0)
        return axisUnit.cross(Vec3(1.0, 0.0, 0.0)).let { safeNormalize(it) }
            ?: axisUnit.cross(Vec3(0.0, 1.0, 0.0)).let { safeNormalize(it) }
            ?: Vec3(0.0, 0.0, 1.0)
    }

    fun twoBoneSolve(
        root: Vec3,
        target: Vec3,
        upperLength: Double,
        lowerLength: Double,
        poleDir: Vec3,
        options: VirtualIkSolveOptions = VirtualIkSolveOptions(),
        fallbackAxis: Vec3? = null,
    ): VirtualTwoBoneSolution {
        val warnings = mutableListOf<VirtualIkWarning>()
        // The floor keeps a tiny or zero singularityEpsilon option from disabling the degeneracy
        // checks.
        val epsilon = options.singularityEpsilon.toDouble().coerceAtLeast(DEFAULT_EPSILON)
        if (upperLength <= epsilon || lowerLength <= epsilon) {
            warnings += VirtualIkWarning(
                code = "virtual_ik_zero_length",
                message = "Virtual IK segment length is too short: upper=$upperLength lower=$lowerLength",
            )
            // A collapsed chain, with mid and tip both at root, is returned instead of null.
            return VirtualTwoBoneSolution(
                root = root,
                mid = root,
                tip = root,
                upperLength = upperLength,
                lowerLength = lowerLength,
                warnings = warnings,
            )
        }

        val rawToTarget = target.subtract(root)
        // Axis priority: root to target, then the caller's fallbackAxis, then +X with a warning.
        val axis = safeNormalize(rawToTarget, epsilon)
            ?: safeNormalize(fallbackAxis ?: Vec3.ZERO, epsilon)
            ?: Vec3(1.0, 0.0, 0.0).also {
                warnings += VirtualIkWarning(
                    code = "virtual_ik_target_at_root",
                    message = "Virtual IK target is too close to root; using deterministic fallback axis",
                )
            }

        var effectiveUpper = upperLength
        var effectiveLower = lowerLength
        val originalMaxReach = upperLength + lowerLength
        val rawDistance = rawToTarget.length()
        if (options.allowStretch && rawDistance > originalMaxReach * options.startStretchRatio.toDouble()) {
            // Example: segments 1 and 1, target at 3, maxStretchScale 1.2 gives ratio 1.5 clamped
            // to 1.2. Both segments become 1.2 and maxReach becomes 2.4. The floor of 1.0 means
            // stretching never shortens bones.
            val stretchScale = (rawDistance / originalMaxReach)
                .coerceAtLeast(1.0)
                .coerceAtMost(options.maxStretchScale.toDouble().coerceAtLeast(1.0))
            effectiveUpper *= stretchScale
            effectiveLower *= stretchScale
        }

        val maxReach = effectiveUpper + effectiveLower
        val minReach = abs(effectiveUpper - effectiveLower)
        val distance = when {
            // With stretching allowed, clamping to the stretched maxReach is expected and gives no
            // warning.
            rawDistance > maxReach -> {
                if (!options.allowStretch) {
                    warnings += VirtualIkWarning(
                        code = "virtual_ik_target_beyond_reach",
                        message = "Target is beyond virtual IK reach: targetDistance=$rawDistance maxReach=$maxReach",
                    )
                }
                maxReach
            }

            // Example: upper 2, lower 0.5 gives minReach 1.5, so a target at 1.0 is pushed out to
            // 1.5.
            rawDistance < minReach -> {
                warnings += VirtualIkWarning(
                    code = "virtual_ik_target_inside_dead_zone",
                    message = "Target is inside virtual IK dead zone: targetDistance=$rawDistance minReach=$minReach",
                )
                minReach.coerceAtLeast(epsilon)
            }

            // Reached only when minReach is within epsilon, i.e. nearly equal segments.
            rawDistance <= epsilon -> epsilon
            else -> rawDistance
        }

        // When the distance was clamped, the tip sits on the axis at that distance; otherwise it
        // lands exactly on target.
        val solvedTip = if (rawDistance > maxReach || rawDistance < minReach || rawDistance <= epsilon) {
            root.add(axis.scale(distance))
        } else {
            target
        }

        val poleOrthogonal = reject(poleDir, axis)
        val poleUnit = safeNormalize(poleOrthogonal, options.minPoleDistance.toDouble())
            ?: orthogonalFallback(axis).also {
                warnings += VirtualIkWarning(
                    code = "virtual_ik_pole_degenerate",
                    message = "Pole direction is degenerate against root-target axis; using fallback pole",
                )
            }

        // a: distance along the axis to the mid joint's projection; h: its offset towards the pole
        val d = distance.coerceAtLeast(epsilon)
        // Circle intersection. Example: upper 1, lower 1, d 1.2 gives a = 0.6 and h = 0.8. At full
        // reach h is 0, and the coerceAtLeast guards against rounding below zero.
        val a = (effectiveUpper * effectiveUpper - effectiveLower * effectiveLower + d * d) / (2.0 * d)
        val h = sqrt((effectiveUpper * effectiveUpper - a * a).coerceAtLeast(0.0))
        val solvedMid = root
            .add(axis.scale(a))
            .add(poleUnit.scale(h))
        // The stored lengths are the stretched ones, which can differ from the inputs.
        return VirtualTwoBoneSolution(
            root = root,
            mid = solvedMid,
            tip = solvedTip,
            upperLength = effectiveUpper,
            lowerLength = effectiveLower,
            warnings = warnings,
        )
    }

    private const val DEFAULT_EPSILON = 1.0e-8
}
