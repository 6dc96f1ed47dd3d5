/*
 * Builds a VirtualIkPreparedChain from a rig profile, the current pose and a target point. It
 * evaluates the root and tip landmarks, derives the mid joint according to profile.mode and
 * measures both segment lengths from the resulting points. It then resolves a pole through
 * VirtualPoleResolver and computes the bend-plane normal. Any missing landmark or near-zero
 * segment makes evaluate return null.
 */
package cn.tallenia.spark_core.animation.ik.virtual

import cn.tallenia.spark_core.animation.model.origin.OModel
import cn.tallenia.spark_core.animation.parallel_graph.data.PoseData
import net.minecraft.world.phys.Vec3

object VirtualIkRigEvaluator {

    fun evaluate(
        profile: VirtualIkRigProfile,
        pose: PoseData,
        model: OModel,
        target: Vec3,
    ): VirtualIkPreparedChain? {
        // One context is shared by every landmark evaluation and by the pole resolver.
        val context = VirtualLandmarkContext(pose = pose, model = model)
        val warnings = mutableListOf<VirtualIkWarning>()
        val rootResult = VirtualLandmarkEvaluator.evaluate(profile.root, context)
        val tipResult = VirtualLandmarkEvaluator.evaluate(profile.tip, context)
        warnings += rootResult.warnings
        warnings += tipResult.warnings
        // Both landmarks are evaluated before either is checked, so warnings from both are
        // collected.
        val root = rootResult.point ?: return null
        val tip = tipResult.point ?: return null

        val mid = when (profile.mode) {
            VirtualIkMode.STRAIGHT_FROM_SPAN -> {
                // The mid lies on the straight root-tip line at upperRatio of the span. Example:
                // tip 2 away with ratio 0.25 puts mid 0.5 from root. A ratio clamped to 0 or 1
                // makes one segment zero, which is rejected below.
                val axis = VirtualIkMath.safeNormalize(tip.subtract(root)) ?: return run {
                    warnings += VirtualIkWarning(
                        code = "virtual_ik_span_too_short",
                        message = "Virtual IK STRAIGHT_FROM_SPAN root-tip span is too short",
                    )
                    null
                }
                val ratio = profile.upperRatio.coerceIn(0.0f, 1.0f)
                root.add(axis.scale(root.distanceTo(tip) * ratio))
            }

            // Both modes take mid from the profile's mid landmark in the same way here.
            VirtualIkMode.BENT_FROM_MID, VirtualIkMode.EXPLICIT_POINTS -> {
                val midSpec = profile.mid ?: return run {
                    warnings += VirtualIkWarning(
                        code = "virtual_ik_mid_missing",
                        message = "Virtual IK mode ${profile.mode} requires a mid landmark",
                    )
                    null
                }
                val midResult = VirtualLandmarkEvaluator.evaluate(midSpec, context)
                warnings += midResult.warnings
                midResult.point ?: return null
            }
        }

        // Lengths come from the evaluated points, not from the profile, and are rejected at or
        // below 1e-6.
        val upperLength = root.distanceTo(mid)
        val lowerLength = mid.distanceTo(tip)
        if (upperLength <= 1.0e-6 || lowerLength <= 1.0e-6) {
            warnings += VirtualIkWarning(
                code = "virtual_ik_zero_length",
                message = "Virtual IK chain has a near-zero segment: upper=$upperLength lower=$lowerLength",
            )
            return null
        }

        val poleResult = VirtualPoleResolver.resolve(profile, root, mid, tip, target, context)
        warnings += poleResult.warnings
        // Direction fallbacks: root to target, then root to tip, then +X.
        val rootTarget = VirtualIkMath.safeNormalize(target.subtract(root))
            ?: VirtualIkMath.safeNormalize(tip.subtract(root))
            ?: Vec3(1.0, 0.0, 0.0)
        // The normal is perpendicular to both the root-target direction and the pole; a pole
        // parallel to that direction gives a zero cross product and falls back.
        val planeNormal = VirtualIkMath.safeNormalize(rootTarget.cross(poleResult.poleDir))
            ?: VirtualIkMath.orthogonalFallback(rootTarget)

        return VirtualIkPreparedChain(
            root = root,
            mid = mid,
            tip = tip,
            poleDir = poleResult.poleDir,
            planeNormal = planeNormal,
            upperLength = upperLength,
            lowerLength = lowerLength,
            warnings = warnings,
        )
    }
}
