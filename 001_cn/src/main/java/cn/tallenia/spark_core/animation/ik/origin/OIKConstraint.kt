package cn.tallenia.spark_core.animation.ik.origin

import au.edu.federation.utils.Vec3f
import cn.tallenia.spark_core.animation.ik.JointConstraint
import com.mojang.serialization.Codec
import com.mojang.serialization.codecs.RecordCodecBuilder
import net.minecraft.resources.ResourceLocation
import java.util.Optional

/**
 * One IK constraint read from a pack's `ik_constraints` folder: the chain it names, its target and
 * pole bones, solver settings and the joint limit of each chain bone. JSON keys: `name`,
 * `target_bone`, `pole_target_bone`, `pole_angle` (radians), `pole_angle_deg`, `iterations`,
 * `influence`, `use_stretch` and `bones` (a list of [OIKBoneLimit]).
 */
data class OIKConstraint(
    val constraintName: String = "",
    val targetBone: String? = null,
    val poleTargetBone: String? = null,
    val poleAngleRad: Float? = null,
    val poleAngleDeg: Float? = null,
    val iterations: Int = 20,
    val influence: Float = 1.0f,
    val useStretch: Boolean = false,
    val bones: List<OIKBoneLimit> = emptyList(),
) {
    /** The chain bones by name, in chain order (root first). */
    val ikChainBoneLimits: Map<String, OIKBoneLimit> = bones.associateByTo(LinkedHashMap()) { it.name }

    /** Without an explicit target bone, the chain's last bone is the effector. */
    fun getConstraintTargetBone(): String? = targetBone ?: bones.lastOrNull()?.name

    /**
     * Duplicate bone names in bones keep the later limit, at the earlier position in
     * ikChainBoneLimits.
     */
    companion object {
        /**
         * EMPTY has a blank name, no bones and no target.
         */
        private val EMPTY = OIKConstraint()

        /** Loaded constraints by resource id, filled by the pack loader. */
        val ORIGINS: MutableMap<ResourceLocation, OIKConstraint> = java.util.concurrent.ConcurrentHashMap()

        /** Armature name to skeleton id, from `armature_skeleton_map.json`. */
        val ARMATURE_SKELETON_MAP: MutableMap<String, ResourceLocation> = java.util.concurrent.ConcurrentHashMap()

        /**
         * Only name is required. The radian and degree pole angles are both kept as read, and
         * neither is converted into the other.
         */
        val CODEC: Codec<OIKConstraint> = RecordCodecBuilder.create { instance ->
            instance.group(
                Codec.STRING.fieldOf("name").forGetter(OIKConstraint::constraintName),
                Codec.STRING.optionalFieldOf("target_bone").forGetter { Optional.ofNullable(it.targetBone) },
                Codec.STRING.optionalFieldOf("pole_target_bone").forGetter { Optional.ofNullable(it.poleTargetBone) },
                Codec.FLOAT.optionalFieldOf("pole_angle").forGetter { Optional.ofNullable(it.poleAngleRad) },
                Codec.FLOAT.optionalFieldOf("pole_angle_deg").forGetter { Optional.ofNullable(it.poleAngleDeg) },
                Codec.INT.optionalFieldOf("iterations", 20).forGetter(OIKConstraint::iterations),
                Codec.FLOAT.optionalFieldOf("influence", 1.0f).forGetter(OIKConstraint::influence),
                Codec.BOOL.optionalFieldOf("use_stretch", false).forGetter(OIKConstraint::useStretch),
                OIKBoneLimit.CODEC.listOf().optionalFieldOf("bones", emptyList()).forGetter(OIKConstraint::bones),
            ).apply(instance) { name, target, pole, poleRad, poleDeg, iterations, influence, stretch, bones ->
                OIKConstraint(
                    name,
                    target.orElse(null),
                    pole.orElse(null),
                    poleRad.orElse(null),
                    poleDeg.orElse(null),
                    iterations,
                    influence,
                    stretch,
                    bones,
                )
            }
        }

        val LIST_CODEC: Codec<List<OIKConstraint>> = CODEC.listOf()

        /** A missing id gives an empty constraint (blank name). */
        fun get(id: ResourceLocation): OIKConstraint = ORIGINS[id] ?: EMPTY

        /**
         * Returns the first match in iteration order, which a ConcurrentHashMap leaves
         * unspecified. If several constraints share a name, any one of them may be returned.
         */
        fun findByName(name: String): OIKConstraint? = ORIGINS.values.firstOrNull { it.constraintName == name }
    }
}

/**
 * The limit of one chain bone: a hinge (`hinge_axis`, `cw_limit`, `acw_limit`,
 * `reference_axis`, degrees) or a cone (`cone_angle`, degrees). A bone with neither is free.
 */
data class OIKBoneLimit(
    val name: String,
    val hingeAxis: List<Float>? = null,
    val cwLimitDegs: Float = 180f,
    val acwLimitDegs: Float = 180f,
    val referenceAxis: List<Float>? = null,
    val coneAngleDegs: Float? = null,
) {
    fun toJointConstraint(): JointConstraint? {
        // A hinge axis that is not exactly three numbers is ignored, so the cone angle or null
        // applies instead.
        val axis = hingeAxis?.toVec3f()
        // A valid hinge axis takes precedence over a cone angle when both are given.
        if (axis != null) {
            // A missing or malformed reference axis falls back to a perpendicular of the hinge
            // axis. The hinge axis is passed on as read, without normalising.
            return JointConstraint.Hinge(axis, cwLimitDegs, acwLimitDegs, referenceAxis?.toVec3f() ?: perpendicular(axis))
        }
        return coneAngleDegs?.let { JointConstraint.BallSocket(it) }
    }

    /**
     * Any length other than three gives null rather than an error.
     */
    private fun List<Float>.toVec3f(): Vec3f? = if (size == 3) Vec3f(this[0], this[1], this[2]) else null

    /** Any unit vector at right angles to the axis, used when no reference axis is given. */
    private fun perpendicular(axis: Vec3f): Vec3f {
        // The helper switches when the axis lies near y, so the cross product does not vanish. For
        // example, axis (0, 1, 0) uses (1, 0, 0) and gives (0, 0, -1).
        val helper = if (kotlin.math.abs(axis.y) < 0.9f) Vec3f(0f, 1f, 0f) else Vec3f(1f, 0f, 0f)
        return axis.cross(helper).normalise()
    }

    companion object {
        /**
         * The cw and acw limits default to 180 degrees, the widest swing either way.
         */
        val CODEC: Codec<OIKBoneLimit> = RecordCodecBuilder.create { instance ->
            instance.group(
                Codec.STRING.fieldOf("name").forGetter(OIKBoneLimit::name),
                Codec.FLOAT.listOf().optionalFieldOf("hinge_axis").forGetter { Optional.ofNullable(it.hingeAxis) },
                Codec.FLOAT.optionalFieldOf("cw_limit", 180f).forGetter(OIKBoneLimit::cwLimitDegs),
                Codec.FLOAT.optionalFieldOf("acw_limit", 180f).forGetter(OIKBoneLimit::acwLimitDegs),
                Codec.FLOAT.listOf().optionalFieldOf("reference_axis").forGetter { Optional.ofNullable(it.referenceAxis) },
                Codec.FLOAT.optionalFieldOf("cone_angle").forGetter { Optional.ofNullable(it.coneAngleDegs) },
            ).apply(instance) { name, hinge, cw, acw, reference, cone ->
                OIKBoneLimit(name, hinge.orElse(null), cw, acw, reference.orElse(null), cone.orElse(null))
            }
        }
    }
}
