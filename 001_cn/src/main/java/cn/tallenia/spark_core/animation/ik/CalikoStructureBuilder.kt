package cn.tallenia.spark_core.animation.ik

import au.edu.federation.caliko.FabrikBone3D
import au.edu.federation.caliko.FabrikChain3D
import au.edu.federation.utils.Vec3f
import cn.tallenia.spark_core.animation.IAnimatable
import cn.tallenia.spark_core.animation.model.origin.OModel

/**
 * Builds Caliko FABRIK chains from a model's bind pose: one FABRIK bone per pair of consecutive
 * bone pivots, so a path of n bone names gives n - 1 segments. A joint constraint keyed by a bone
 * name sits on the segment that starts at that bone's pivot. The built chain is also kept in the
 * animatable's chain map under its chain id.
 */
object CalikoStructureBuilder {

    fun buildChainFromPath(
        animatable: IAnimatable<*>?,
        chainId: String,
        chainBones: List<String>,
        bindPose: OModel,
        jointConstraints: Map<String, JointConstraint> = emptyMap(),
    ): FabrikChain3D? {
        // Fewer than two names would give no segment.
        if (chainBones.size < 2) return null
        // A name missing from the bind pose returns null from the whole function, not just from
        // map.
        val pivots = chainBones.map { name ->
            val pivot = bindPose.getBone(name)?.pivot ?: return null
            Vec3f(pivot.x.toFloat(), pivot.y.toFloat(), pivot.z.toFloat())
        }
        val chain = FabrikChain3D(chainId)
        for (i in 0 until pivots.size - 1) {
            val bone = FabrikBone3D(pivots[i], pivots[i + 1])
            // Each segment is named after its start bone, the same key used for the constraint
            // lookup.
            bone.name = chainBones[i]
            // A zero-length segment cannot carry a direction, so the chain is not built.
            if (bone.length() < 1.0e-6f) return null
            when (val constraint = jointConstraints[chainBones[i]]) {
                is JointConstraint.Hinge -> bone.setHingeJointConstraint(
                    constraint.rotationAxis,
                    constraint.cwLimitDegs,
                    constraint.acwLimitDegs,
                    constraint.referenceAxis,
                )
                is JointConstraint.BallSocket -> bone.setBallJointConstraintDegs(constraint.constraintAngleDegs)
                // A bone without a constraint is left free.
                null -> Unit
            }
            chain.addBone(bone)
        }
        (animatable?.ikChains as? MutableMap<String, FabrikChain3D>)?.put(chainId, chain)
        // The chain is stored only when there is an animatable whose chain map is mutable at
        // runtime. It is returned either way.
        return chain
    }
}
