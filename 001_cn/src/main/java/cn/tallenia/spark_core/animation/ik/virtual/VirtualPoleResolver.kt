/*
 * Turns a rig profile's pole settings into a pole direction for a two-bone chain. resolve picks a
 * raw pole vector by pole mode, runs it through reject against the chain axis, and normalizes the
 * result. If that normalization fails, fallbackPole records a warning and returns an orthogonal
 * fallback. Warnings from every step go into one list that is returned in the result.
 */
package cn.tallenia.spark_core.animation.ik.virtual

import cn.tallenia.spark_core.animation.ik.IKSpaceSolver
import net.minecraft.world.phys.Vec3
import org.joml.Vector3f

object VirtualPoleResolver {

    fun resolve(
        profile: VirtualIkRigProfile,
        root: Vec3,
        mid: Vec3,
        tip: Vec3,
        target: Vec3,
        context: VirtualLandmarkContext
    ): VirtualPoleResolution {
        val warnings = mutableListOf<VirtualIkWarning>()
        // The axis falls back from root-to-target to root-to-tip and then to +X, so reject always
        // gets an axis even when both spans fail to normalize.
        val axis = VirtualIkMath.safeNormalize(target.subtract(root))
            ?: VirtualIkMath.safeNormalize(tip.subtract(root))
            ?: Vec3(1.0, 0.0, 0.0)

        // polePoint is null for FROM_DIRECTION and whenever no landmark point resolves; only
        // mid-based modes and a resolved landmark supply one.
        val (raw, polePoint) = when (profile.pole.mode) {
            PoleMode.FROM_MID,
            PoleMode.FROM_CURRENT_ANIMATION -> mid.subtract(root) to mid
            PoleMode.FROM_POINT -> {
                val spec = profile.pole.point
                if (spec == null) {
                    warnings += VirtualIkWarning(
                        "virtual_ik_pole_point_missing",
                        "Pole mode FROM_POINT requires a point landmark"
                    )
                    null to null
                } else {
                    val result = VirtualLandmarkEvaluator.evaluate(spec, context)
                    warnings += result.warnings
                    result.point?.subtract(root) to result.point
                }
            }
            PoleMode.FROM_DIRECTION -> {
                val direction = resolveDirection(profile, context)
                if (direction == null) {
                    warnings += VirtualIkWarning(
                        "virtual_ik_pole_direction_missing",
                        "Pole mode FROM_DIRECTION requires directionLocal and a resolvable reference bone"
                    )
                }
                direction to null
            }
        }

        // A null raw vector becomes Vec3.ZERO, so a missing pole takes the same path as a
        // degenerate projection.
        val projected = raw?.let { VirtualIkMath.reject(it, axis) } ?: Vec3.ZERO
        // minPoleDistance is passed to safeNormalize as its threshold, and a null result sends
        // control to fallbackPole.
        val poleDir = VirtualIkMath.safeNormalize(projected, profile.solveOptions.minPoleDistance.toDouble())
            ?: fallbackPole(axis, profile, warnings)

        return VirtualPoleResolution(poleDir, polePoint, warnings)
    }

    private fun resolveDirection(profile: VirtualIkRigProfile, context: VirtualLandmarkContext): Vec3? {
        val local = profile.pole.directionLocal ?: return null
        // If there is no explicit reference bone, the root bone name is used. A missing name,
        // directionLocal or transform yields null.
        val referenceBone = profile.pole.referenceBoneName ?: profile.root.boneName ?: return null
        val transform = IKSpaceSolver.computeGlobalTransform(
            context.pose,
            referenceBone,
            context.model,
            context.cache
        ) ?: return null
        // JOML transformDirection ignores translation, so only the matrix's rotation and scale act
        // on the local vector.
        val world = transform.worldMatrix.transformDirection(Vector3f(local.x.toFloat(), local.y.toFloat(), local.z.toFloat()))
        return Vec3(world.x.toDouble(), world.y.toDouble(), world.z.toDouble())
    }

    private fun fallbackPole(
        axis: Vec3,
        profile: VirtualIkRigProfile,
        warnings: MutableList<VirtualIkWarning>
    ): Vec3 {
        // Both policies return the same orthogonal fallback; ERROR only changes which warning code
        // is recorded.
        if (profile.pole.fallback == PoleFallback.ERROR) {
            warnings += VirtualIkWarning("virtual_ik_pole_degenerate", "Pole is degenerate and fallback policy is ERROR")
        } else {
            warnings += VirtualIkWarning(
                "virtual_ik_pole_fallback",
                "Pole is degenerate; using deterministic orthogonal fallback"
            )
        }
        return VirtualIkMath.orthogonalFallback(axis)
    }
}
