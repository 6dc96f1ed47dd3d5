/*
 * Lets scripts running in GraalVM call these host-exported methods to set up motion warping for
 * one animation instance. Target and body-yaw methods write into the holder's animation controller
 * state. The add_* methods build an AnimNotify and register it on the instance. Option strings are
 * lowercased, and any unrecognised option falls back to that parameter's default enum. Nothing
 * here checks whether a target name used by a skew warp has been set, or in what order the calls
 * are made.
 */
package cn.tallenia.spark_core.js.molang

import cn.tallenia.spark_core.animation.IAnimatable
import cn.tallenia.spark_core.animation.anim.AnimInstance
import cn.tallenia.spark_core.animation.anim.AnimNotify
import cn.tallenia.spark_core.animation.anim.play.root.MotionWarpEasing
import cn.tallenia.spark_core.animation.anim.play.root.MotionWarpPathMode
import cn.tallenia.spark_core.animation.anim.play.root.MotionWarpRotationMethod
import cn.tallenia.spark_core.animation.anim.play.root.MotionWarpRotationType
import cn.tallenia.spark_core.animation.anim.play.root.WarpPointAnimProvider
import cn.tallenia.spark_core.animation.anim.play.root.WarpTarget

import kotlin.jvm.JvmOverloads

import org.graalvm.polyglot.HostAccess

class WarpContext(private val anim: AnimInstance) {

    /**
     * The getter reads anim.holder again on every access instead of keeping it from construction.
     */
    private val holder: IAnimatable<*> get() = anim.holder

    @HostAccess.Export
    // 仅身体跟随参考向量的朝向（不写入骨骼局部朝向）
    fun set_body_target_yaw_deg(yawDeg: Double) {
        holder.animController.rootMotionTargetYaw = yawDeg
    }

    @HostAccess.Export
    fun clear_body_target_yaw() {
        // Null removes the yaw that set_body_target_yaw_deg wrote.
        holder.animController.rootMotionTargetYaw = null
    }
    @HostAccess.Export
    fun set_target_from_pos_yaw(name: String, x: Double, y: Double, z: Double, yawDeg: Double) {
        val pos = net.minecraft.world.phys.Vec3(x, y, z)
        // The factor is worked out in Float precision and then multiplied as a Double, so 90
        // degrees gives about 1.5708 radians.
        val yawRad = yawDeg * (Math.PI.toFloat() / 180f)
        val target = WarpTarget(name, pos, yawRad)
        // The target is stored under its name in the controller's warpTargets, and clear_target
        // removes it by that same name.
        holder.animController.warpTargets[name] = target
    }

    @HostAccess.Export
    fun clear_target(name: String) {
        holder.animController.warpTargets.remove(name)
    }

    @HostAccess.Export
    fun clear_all_targets() {
        // This removes every target, including entity and bone targets set by the methods below.
        holder.animController.warpTargets.clear()
    }

    // 倾斜目标通知：生成 SKEW_WARP
    @HostAccess.Export
    @JvmOverloads
    fun add_skew_warp(id: String, start: Double, end: Double, rootBoneName: String, warpTargetName: String,
                      warpTranslation: Boolean = true, ignoreYAxis: Boolean = false,
                      warpRotation: Boolean = true, rotationType: String = "default",
                      rotationMethod: String = "slerp", warpRotationTimeMultiplier: Double = 1.0,
                      maxRotationRate: Double = 0.0, warpPointAnimProvider: String = "none",
                      warpPointBoneName: String? = null, addTranslationEasing: String = "linear",
                      clampTargetByCollision: Boolean = false, pathMode: String = "direct") {
        // Because of lowercase(), "Facing" and "FACING" both match; anything else, such as
        // "sideways", gives DEFAULT, just like the default argument.
        val rt = when (rotationType.lowercase()) {
            "facing" -> MotionWarpRotationType.FACING
            "default" -> MotionWarpRotationType.DEFAULT
            else -> MotionWarpRotationType.DEFAULT
        }
        val rm = when (rotationMethod.lowercase()) {
            "slerp" -> MotionWarpRotationMethod.SLERP
            "slerp_clamped" -> MotionWarpRotationMethod.SLERP_CLAMPED
            "constant_rate" -> MotionWarpRotationMethod.CONSTANT_RATE
            else -> MotionWarpRotationMethod.SLERP
        }
        // "bone" is only one choice here; warpPointBoneName is passed on unchanged whatever
        // provider is chosen, and it may be null.
        val provider = when (warpPointAnimProvider.lowercase()) {
            "none" -> WarpPointAnimProvider.NONE
            "static" -> WarpPointAnimProvider.STATIC
            "bone" -> WarpPointAnimProvider.BONE
            else -> WarpPointAnimProvider.NONE
        }
        val easing = when (addTranslationEasing.lowercase()) {
            "linear" -> MotionWarpEasing.LINEAR
            "ease_in" -> MotionWarpEasing.EASE_IN
            "ease_out" -> MotionWarpEasing.EASE_OUT
            "ease_in_out" -> MotionWarpEasing.EASE_IN_OUT
            else -> MotionWarpEasing.LINEAR
        }
        // The short form "avoid" is accepted alongside "avoid_obstacles"; both give
        // AVOID_OBSTACLES.
        val mode = when (pathMode.lowercase()) {
            "direct" -> MotionWarpPathMode.DIRECT
            "avoid_obstacles", "avoid" -> MotionWarpPathMode.AVOID_OBSTACLES
            else -> MotionWarpPathMode.DIRECT
        }
        // The script's Doubles for the times, time multiplier and rotation rate are narrowed to
        // Float; the default rate of 0.0 is passed through as is.
        val n = AnimNotify.RootMotionSkewWarp(
            id, start.toFloat(), end.toFloat(), rootBoneName, warpTargetName,
            warpTranslation, ignoreYAxis, warpRotation, rt, rm,
            warpRotationTimeMultiplier.toFloat(), maxRotationRate.toFloat(), provider, warpPointBoneName,
            easing, clampTargetByCollision, mode
        )
        anim.registerNotify(n)
    }

    // ==== 实体/骨骼目标 ====
    @HostAccess.Export
    @JvmOverloads
    fun set_target_from_entity(name: String, entityId: Int, follow: Boolean = true, offsetX: Double = 0.0, offsetY: Double = 0.0, offsetZ: Double = 0.0, yawOffsetDeg: Double = 0.0) {
        val off = net.minecraft.world.phys.Vec3(offsetX, offsetY, offsetZ)
        val yawOffsetRad = yawOffsetDeg * (Math.PI.toFloat() / 180f)
        // This target has no world position; it is identified by entity id, with a local offset
        // and a yaw offset in radians, and follow is passed on.
        val t = WarpTarget(name, entityId = entityId, follow = follow, localOffset = off, localYawOffsetRad = yawOffsetRad)
        holder.animController.warpTargets[name] = t
    }

    @HostAccess.Export
    @JvmOverloads
    fun set_target_from_bone(name: String, entityId: Int, boneName: String, follow: Boolean = true, offsetX: Double = 0.0, offsetY: Double = 0.0, offsetZ: Double = 0.0, yawOffsetDeg: Double = 0.0) {
        val off = net.minecraft.world.phys.Vec3(offsetX, offsetY, offsetZ)
        val yawOffsetRad = yawOffsetDeg * (Math.PI.toFloat() / 180f)
        // This matches the entity target, plus the bone name.
        val t = WarpTarget(name, entityId = entityId, boneName = boneName, follow = follow, localOffset = off, localYawOffsetRad = yawOffsetRad)
        holder.animController.warpTargets[name] = t
    }

    // 仅旋转扭转：生成 ROTATION_WARP
    @HostAccess.Export
    @JvmOverloads
    fun add_rotation_warp(id: String, start: Double, end: Double, rootBoneName: String,
                           rotationTimeMultiplier: Double = 1.0, maxRotationRate: Double = 0.0) {
        // Unlike add_skew_warp, this takes no target name or path options; only the rotation time
        // multiplier and the maximum rate are set.
        val n = AnimNotify.RootMotionWarp(
            id, start.toFloat(), end.toFloat(), rootBoneName,
            rotationTimeMultiplier.toFloat(), maxRotationRate.toFloat()
        )
        anim.registerNotify(n)
    }

    // 仅 IK 平滑锁定：生成 IK_LOCK_STATE
    @HostAccess.Export
    @JvmOverloads
    fun add_ik_lock_state(start: Double, end: Double, boneName: String, amount: Double = 1.0) {
        // The amount defaults to 1.0 and is narrowed to Float along with the start and end times.
        val n = AnimNotify.IkLockState(start.toFloat(), end.toFloat(), boneName, amount.toFloat())
        anim.registerNotify(n)
    }
}
