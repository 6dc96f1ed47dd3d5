package cn.velvatec.npc.ai.rotation.runtime

import cn.velvatec.npc.entity.BlankNpcEntity
import cn.tallenia.spark_core.animation.rotation.RotationMath
import kotlin.math.abs
import kotlin.math.atan2
import net.minecraft.world.entity.Entity
import net.minecraft.world.entity.LivingEntity
import net.minecraft.world.phys.Vec3

/** The NPC's root, body and head yaw as the rotation runtime shows them this tick. */
data class NpcRotationPoseSnapshot(
    val rootYaw: Float,
    val bodyYaw: Float,
    val headYaw: Float,
)

/** Where a point lies around an entity's facing. */
enum class NpcTargetSide { FRONT, BACK, LEFT, RIGHT }

/** Which half of an entity's view a point lies in; CENTER when straight ahead or behind. */
enum class NpcLateralSide { LEFT, RIGHT, CENTER }

/** Rotation queries and commands for code outside the rotation runtime (items, storage, blueprint nodes). */
object NpcRotationApi {
    /**
     * Within 1 degree of straight ahead or straight behind, a point counts as neither side.
     */
    private const val CENTER_TOLERANCE_DEGREES = 1.0f

    @JvmStatic
    fun setImmediateYaw(npc: BlankNpcEntity?, yawDegrees: Float): Boolean = NpcRotationCenter.setImmediateYaw(npc, yawDegrees)

    @JvmStatic
    fun snapshot(npc: BlankNpcEntity?): NpcRotationPoseSnapshot? {
        // Null when no frame is held for npc. This is the current pose, not the previous one.
        val pose = NpcRotationCenter.snapshot(npc)?.current ?: return null
        return NpcRotationPoseSnapshot(pose.rootYaw, pose.bodyYaw, pose.headYaw)
    }

    /**
     * Whether [target] lies within [rangeDegrees] (the whole cone, centered on the head yaw turned by
     * [yawOffsetDegrees]) of what [entity] faces.
     */
    @JvmStatic
    fun canSee(entity: Entity?, target: Vec3, rangeDegrees: Double, yawOffsetDegrees: Float): Boolean {
        if (entity == null) return false
        // A target with no horizontal offset has no yaw, and it counts as seen.
        val yaw = yawTo(entity.position(), target) ?: return true
        val facing = facingYaw(entity, useHeadYaw = true) + yawOffsetDegrees
        // rangeDegrees is the whole cone: 90 allows 45 degrees on either side of the facing.
        return RotationMath.absAngleDelta(facing, yaw) <= rangeDegrees.toFloat() / 2f
    }

    /** The quarter around the body yaw that [target] lies in. */
    @JvmStatic
    fun targetSide(entity: Entity, target: Vec3): NpcTargetSide {
        // A target with no horizontal offset reads as in front.
        val yaw = yawTo(entity.position(), target) ?: return NpcTargetSide.FRONT
        val delta = RotationMath.angleDelta(facingYaw(entity, useHeadYaw = false), yaw)
        return when {
            abs(delta) <= 45f -> NpcTargetSide.FRONT
            abs(delta) >= 135f -> NpcTargetSide.BACK
            // Yaw grows turning right (south to west), so a positive delta lies to the right.
            delta > 0f -> NpcTargetSide.RIGHT
            else -> NpcTargetSide.LEFT
        }
    }

    /** The side of the body (or, with [useHeadYaw], the head) facing line that [target] lies on. */
    @JvmStatic
    fun lateralSide(entity: Entity, target: Vec3, useHeadYaw: Boolean): NpcLateralSide {
        val yaw = yawTo(entity.position(), target) ?: return NpcLateralSide.CENTER
        val delta = RotationMath.angleDelta(facingYaw(entity, useHeadYaw), yaw)
        return when {
            abs(delta) <= CENTER_TOLERANCE_DEGREES || abs(delta) >= 180f - CENTER_TOLERANCE_DEGREES -> NpcLateralSide.CENTER
            delta > 0f -> NpcLateralSide.RIGHT
            else -> NpcLateralSide.LEFT
        }
    }

    private fun facingYaw(entity: Entity, useHeadYaw: Boolean): Float {
        // Blank NPCs use the runtime pose. Other living entities use their own head or body
        // rotation, and all other entities use their root yaw.
        val pose = (entity as? BlankNpcEntity)?.let(::snapshot)
        return when {
            pose != null -> if (useHeadYaw) pose.headYaw else pose.bodyYaw
            entity is LivingEntity -> if (useHeadYaw) entity.yHeadRot else entity.yBodyRot
            else -> entity.yRot
        }
    }

    private fun yawTo(from: Vec3, to: Vec3): Float? {
        val dx = to.x - from.x
        val dz = to.z - from.z
        // A non-finite offset, or a horizontal offset under 1e-4 blocks (1e-8 squared), gives no
        // yaw.
        if (!dx.isFinite() || !dz.isFinite() || dx * dx + dz * dz <= 1.0E-8) return null
        // atan2 measures from +X, and subtracting 90 gives the game's yaw, where 0 faces +Z. A
        // target due +X therefore gives -90.
        return RotationMath.wrapDegrees((atan2(dz, dx) * 180.0 / Math.PI - 90.0).toFloat())
    }
}
