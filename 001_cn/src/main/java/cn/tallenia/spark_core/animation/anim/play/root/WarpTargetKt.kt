/*
 * Rotates a local offset about the vertical axis by yaw; for example, (1, 0, 0) at π/2 becomes (0,
 * 0, 1).
 */
@file:JvmName("WarpTargetKt")

package cn.tallenia.spark_core.animation.anim.play.root

import net.minecraft.world.phys.Vec3
import kotlin.math.cos
import kotlin.math.sin

internal fun rotateLocalOffset(offset: Vec3, yawRad: Double): Vec3 {
    val c = cos(yawRad)
    val s = sin(yawRad)
    val x = offset.x * c - offset.z * s
    val z = offset.x * s + offset.z * c
    return Vec3(x, offset.y, z)
}
