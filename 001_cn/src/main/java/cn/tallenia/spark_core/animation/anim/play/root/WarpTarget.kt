/*
 * Resolves a named warp anchor to a world position and a yaw in radians, taken from fixed values
 * or from a living entity in the holder's level. Entity anchors use a bone's world pivot or the
 * entity position plus a yaw-rotated offset. With follow off, the first result is cached and
 * reused on later calls.
 */
package cn.tallenia.spark_core.animation.anim.play.root

import cn.tallenia.spark_core.animation.IEntityAnimatable
import cn.tallenia.spark_core.animation.anim.AnimInstance
import net.minecraft.world.entity.LivingEntity
import net.minecraft.world.phys.Vec3

/**
 * A warp anchor resolved to a world position and yaw, either static or taken from an entity (optionally one of its bones).
 */
data class WarpTarget(
    val name: String,
    val staticPosition: Vec3? = null,
    val staticYawRad: Double? = null,
    val entityId: Int? = null,
    val boneName: String? = null,
    val follow: Boolean = true,
    val localOffset: Vec3 = Vec3.ZERO,
    val localYawOffsetRad: Double = 0.0,
    var cachedWorldPosition: Vec3? = null,
    var cachedWorldYawRad: Double? = null
) {
    fun resolveWorld(animInstance: AnimInstance): Pair<Vec3, Double>? {
        // Static values are used only when both position and yaw are set, and they bypass the
        // cache.
        if (staticPosition != null && staticYawRad != null) return staticPosition to staticYawRad
        if (entityId != null) {
            // Returns null if there is no level, if the id is not a LivingEntity, or if a
            // requested bone's entity lacks an animatable model.
            val level = animInstance.holder.animLevel ?: return null
            val entity = level.getEntity(entityId) as? LivingEntity ?: return null
            val pos: Vec3
            var yaw: Double
            if (boneName != null) {
                val animatable = entity as? IEntityAnimatable<*> ?: return null
                val model = animatable.modelController.model ?: return null
                val bonePose = model.pose.getBonePoseOrCreateEmpty(boneName)
                // Here localOffset goes to the bone pivot call instead of rotateLocalOffset, and
                // the yaw still comes from the entity body, not the bone.
                val worldPivot = bonePose.getWorldBonePivot(localOffset, 1f)
                pos = Vec3(worldPivot.x.toDouble(), worldPivot.y.toDouble(), worldPivot.z.toDouble())
                val baseYawRad = entity.yBodyRot.toDouble() * 0.017453292f
                yaw = baseYawRad + localYawOffsetRad
            } else {
                // No bone: offset from the entity position, rotated by its body yaw.
                val E = entity.position()
                val baseYawRad = entity.yBodyRot.toDouble() * 0.017453292f
                val offsetWorld = if (localOffset == Vec3.ZERO) Vec3.ZERO else rotateLocalOffset(localOffset, baseYawRad)
                pos = E.add(offsetWorld)
                yaw = baseYawRad + localYawOffsetRad
            }

            // With follow off, the first resolved pose is frozen. With follow on, any cached pose
            // is cleared and a fresh one is returned on each call.
            if (!follow) {
                val cp = cachedWorldPosition
                val cy = cachedWorldYawRad
                if (cp != null && cy != null) return cp to cy
                cachedWorldPosition = pos
                cachedWorldYawRad = yaw
                return pos to yaw
            } else {
                cachedWorldPosition = null
                cachedWorldYawRad = null
                return pos to yaw
            }
        }
        return null
    }
}
