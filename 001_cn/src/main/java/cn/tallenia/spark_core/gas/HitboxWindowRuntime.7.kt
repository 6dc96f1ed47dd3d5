package cn.tallenia.spark_core.gas

import com.jme3.math.Quaternion
import net.minecraft.world.entity.Entity
import net.minecraft.world.entity.LivingEntity
import net.minecraft.world.phys.AABB
import net.minecraft.world.phys.Vec3
import org.joml.Quaternionf
import kotlin.math.abs
import kotlin.math.acos

object HitboxWindowRuntime {

    enum class WindowRole {
        ATTACK,
        DEFENSE,
        COLLISION,
    }

    /**
     * priority is the ordinal-like ranking from BODY (0) to COLLISION_BOX (3); payloadName is the
     * string name for each type.
     */
    enum class CollisionObjectType(val payloadName: String, internal val priority: Int) {
        BODY("body", 0),
        ATTACK_BOX("attack_box", 1),
        DEFENSE_BOX("defense_box", 2),
        COLLISION_BOX("collision_box", 3),
    }

    private fun vanillaCandidateEntities(
        owner: Entity,
        state: WindowState,
        from: Vec3,
        to: Vec3,
        attachedSamples: List<SensorBounds>? = null,
    ): List<Entity> {
        // An empty sample list returns no candidates before reduce runs, because reduce throws on
        // an empty list.
        val attackBounds = hitboxSampleBounds(owner, state, from, to, attachedSamples).takeIf { it.isNotEmpty() } ?: return emptyList()
        // One box that encloses every sample, so the level is queried only once.
        val bounds = attackBounds.map { it.box }.reduce { left, right -> left.minmax(right) }
        val candidates = if (state.config.livingOnly) owner.level().getEntitiesOfClass(LivingEntity::class.java, bounds) { candidate ->
            isValidTarget(owner, state, candidate)
        } else owner.level().getEntities(null, bounds) { candidate ->
            isValidTarget(owner, state, candidate)
        }
        // The merged box can reach past the samples, so attached windows recheck each candidate
        // against every sample, using the exact shape where a sample is rotated.
        return if (state.isAttachedToNotifySource) {
            candidates.filter { candidate -> attackBounds.any { bounds -> intersectsAttackBounds(bounds, candidate.boundingBox) } }
        } else candidates
    }

    private fun orientedWorldAabb(center: Vec3, half: Vec3, rotation: Quaternion?): AABB {
        if (rotation == null) {
            return AABB(
                center.x - half.x, center.y - half.y, center.z - half.z,
                center.x + half.x, center.y + half.y, center.z + half.z,
            )
        }
        val axes = rotationAxes(rotation)
        // World-space extent of a rotated box: each world axis takes the absolute projection of
        // all three local half-axes. For a 45 degree turn about Y with half (1, 1, 1), radiusX =
        // 0.707 + 0.707 = 1.414.
        val radiusX = abs(axes[0].x.toDouble()) * half.x + abs(axes[1].x.toDouble()) * half.y + abs(axes[2].x.toDouble()) * half.z
        val radiusY = abs(axes[0].y.toDouble()) * half.x + abs(axes[1].y.toDouble()) * half.y + abs(axes[2].y.toDouble()) * half.z
        val radiusZ = abs(axes[0].z.toDouble()) * half.x + abs(axes[1].z.toDouble()) * half.y + abs(axes[2].z.toDouble()) * half.z
        return AABB(
            center.x - radiusX, center.y - radiusY, center.z - radiusZ,
            center.x + radiusX, center.y + radiusY, center.z + radiusZ,
        )
    }

    private fun intersectsAttackBounds(attack: SensorBounds, target: AABB): Boolean {
        // Unrotated samples already match the world axes, so the plain AABB test is exact.
        if (attack.rotation == null) return attack.box.intersects(target)
        val targetCenter = target.center
        // Half extents of the target AABB, which is what the separating axis test takes as input.
        val targetHalf = Vec3(
            (target.maxX - target.minX) * 0.5,
            (target.maxY - target.minY) * 0.5,
            (target.maxZ - target.minZ) * 0.5,
        )
        return intersectsObbAabb(attack.center, attack.half, attack.rotation, targetCenter, targetHalf)
    }

    // Separating axis test between two oriented boxes, expressed in the left box's frame.
    internal fun intersectsSensorBounds(left: SensorBounds, right: SensorBounds): Boolean {
        val aAxes = left.rotation?.let(::rotationAxes) ?: arrayOf(
            com.jme3.math.Vector3f(1f, 0f, 0f),
            com.jme3.math.Vector3f(0f, 1f, 0f),
            com.jme3.math.Vector3f(0f, 0f, 1f),
        )
        val bAxes = right.rotation?.let(::rotationAxes) ?: arrayOf(
            com.jme3.math.Vector3f(1f, 0f, 0f),
            com.jme3.math.Vector3f(0f, 1f, 0f),
            com.jme3.math.Vector3f(0f, 0f, 1f),
        )
        fun ha(i: Int) = when (i) {
            0 -> left.half.x
            1 -> left.half.y
            else -> left.half.z
        }.toDouble()
        fun hb(i: Int) = when (i) {
            0 -> right.half.x
            1 -> right.half.y
            else -> right.half.z
        }.toDouble()
        val t = com.jme3.math.Vector3f(
            (right.center.x - left.center.x).toFloat(),
            (right.center.y - left.center.y).toFloat(),
            (right.center.z - left.center.z).toFloat(),
        )
        // The centre offset projected onto the left box's axes, so the face tests can compare it
        // directly against ha(i).
        val expressedT = DoubleArray(3) { idx -> t.dot(aAxes[idx]).toDouble() }
        val rotation = Array(3) { i -> DoubleArray(3) { j -> aAxes[i].dot(bAxes[j]).toDouble() } }
        // The 1e-8 keeps near-parallel edge pairs from producing a zero cross axis, which would
        // let rounding noise report a false separation.
        val absRotation = Array(3) { i -> DoubleArray(3) { j -> abs(rotation[i][j]) + 1e-8 } }

        for (i in 0..2) {
            val radiusB = (0..2).sumOf { j -> hb(j) * absRotation[i][j] }
            if (abs(expressedT[i]) > ha(i) + radiusB) return false
        }
        for (j in 0..2) {
            val separation = abs((0..2).sumOf { i -> expressedT[i] * rotation[i][j] })
            val radiusA = (0..2).sumOf { i -> ha(i) * absRotation[i][j] }
            if (separation > radiusA + hb(j)) return false
        }
        for (i in 0..2) {
            val i1 = (i + 1) % 3
            val i2 = (i + 2) % 3
            for (j in 0..2) {
                val j1 = (j + 1) % 3
                val j2 = (j + 2) % 3
                // Cross-product axes A_i x B_j are tested after the face axes; without them two
                // rotated boxes whose edges pass close to each other can be wrongly reported as
                // overlapping.
                val separation = abs(expressedT[i2] * rotation[i1][j] - expressedT[i1] * rotation[i2][j])
                val radiusA = ha(i1) * absRotation[i2][j] + ha(i2) * absRotation[i1][j]
                val radiusB = hb(j1) * absRotation[i][j2] + hb(j2) * absRotation[i][j1]
                if (separation > radiusA + radiusB) return false
            }
        }
        return true
    }

    // Separating axis test between an oriented box and a world-aligned box.
    private fun intersectsObbAabb(obbCenter: Vec3, obbHalf: Vec3, obbRotation: Quaternion, aabbCenter: Vec3, aabbHalf: Vec3): Boolean {
        val obbHalfArray = doubleArrayOf(obbHalf.x, obbHalf.y, obbHalf.z)
        val aabbHalfArray = doubleArrayOf(aabbHalf.x, aabbHalf.y, aabbHalf.z)
        val t = doubleArrayOf(obbCenter.x - aabbCenter.x, obbCenter.y - aabbCenter.y, obbCenter.z - aabbCenter.z)
        val axes = rotationAxes(obbRotation)
        // Column j holds the OBB's local axis j in world space, so rotation[i][j] is world axis i
        // dotted with OBB axis j; the AABB's axes are the world axes, so the AABB is box A here.
        val rotation = arrayOf(
            doubleArrayOf(axes[0].x.toDouble(), axes[1].x.toDouble(), axes[2].x.toDouble()),
            doubleArrayOf(axes[0].y.toDouble(), axes[1].y.toDouble(), axes[2].y.toDouble()),
            doubleArrayOf(axes[0].z.toDouble(), axes[1].z.toDouble(), axes[2].z.toDouble()),
        )
        // Same epsilon as in the box-box test, for near-parallel edge axes.
        val absRotation = Array(3) { i -> DoubleArray(3) { j -> abs(rotation[i][j]) + 1e-8 } }

        for (i in 0..2) {
            val radiusB = obbHalfArray[0] * absRotation[i][0] + obbHalfArray[1] * absRotation[i][1] + obbHalfArray[2] * absRotation[i][2]
            if (abs(t[i]) > aabbHalfArray[i] + radiusB) return false
        }
        for (j in 0..2) {
            val separation = t[0] * rotation[0][j] + t[1] * rotation[1][j] + t[2] * rotation[2][j]
            val radiusA = aabbHalfArray[0] * absRotation[0][j] + aabbHalfArray[1] * absRotation[1][j] + aabbHalfArray[2] * absRotation[2][j]
            if (abs(separation) > radiusA + obbHalfArray[j]) return false
        }
        for (i in 0..2) {
            val i1 = (i + 1) % 3
            val i2 = (i + 2) % 3
            for (j in 0..2) {
                val j1 = (j + 1) % 3
                val j2 = (j + 2) % 3
                val separation = abs(t[i2] * rotation[i1][j] - t[i1] * rotation[i2][j])
                val radiusA = aabbHalfArray[i1] * absRotation[i2][j] + aabbHalfArray[i2] * absRotation[i1][j]
                val radiusB = obbHalfArray[j1] * absRotation[i][j2] + obbHalfArray[j2] * absRotation[i][j1]
                if (separation > radiusA + radiusB) return false
            }
        }
        return true
    }

    /**
     * The columns of the rotation matrix: the box's local X, Y and Z axes in world space.
     */
    private fun rotationAxes(rotation: Quaternion): Array<com.jme3.math.Vector3f> {
        val matrix = rotation.toRotationMatrix()
        return arrayOf(
            matrix.mult(com.jme3.math.Vector3f(1f, 0f, 0f), com.jme3.math.Vector3f()),
            matrix.mult(com.jme3.math.Vector3f(0f, 1f, 0f), com.jme3.math.Vector3f()),
            matrix.mult(com.jme3.math.Vector3f(0f, 0f, 1f), com.jme3.math.Vector3f()),
        )
    }

    private fun isValidTarget(owner: Entity, state: WindowState, candidate: Entity): Boolean {
        // A candidate must be alive; the owner is dropped unless includeOwner is set; with
        // livingOnly, only LivingEntity passes.
        return candidate.isAlive &&
            (state.config.includeOwner || candidate.id != owner.id) &&
            (!state.config.livingOnly || candidate is LivingEntity)
    }

    private fun rotationDeltaDegrees(previous: Quaternionf, current: Quaternionf): Double {
        // q and -q stand for the same rotation, so the absolute dot gives the shorter arc. The
        // clamp keeps acos in its domain when rounding pushes the value past 1. Identical
        // rotations give dot 1, which is 0 degrees.
        val dot = abs(previous.x * current.x + previous.y * current.y + previous.z * current.z + previous.w * current.w)
            .toDouble().coerceIn(0.0, 1.0)
        // The angle between two rotations is twice the half-angle held in the quaternion dot
        // product.
        return Math.toDegrees(2.0 * acos(dot))
    }

    private fun WindowRole.collisionObjectType(): CollisionObjectType = when (this) {
        WindowRole.ATTACK -> CollisionObjectType.ATTACK_BOX
        WindowRole.DEFENSE -> CollisionObjectType.DEFENSE_BOX
        WindowRole.COLLISION -> CollisionObjectType.COLLISION_BOX
    }

    /**
     * By default an attack window detects every object type, a defense window detects only attack
     * boxes, and a collision window detects every box type except BODY.
     */
    private fun defaultDetectedObjectTypes(role: WindowRole): Set<CollisionObjectType> = when (role) {
        WindowRole.ATTACK -> CollisionObjectType.entries.toSet()
        WindowRole.DEFENSE -> setOf(CollisionObjectType.ATTACK_BOX)
        WindowRole.COLLISION -> setOf(
            CollisionObjectType.ATTACK_BOX,
            CollisionObjectType.DEFENSE_BOX,
            CollisionObjectType.COLLISION_BOX,
        )
    }
}
