/*
 * Computes a yaw from the X/Z offset between two points via atan2, then subtracts 90.
 */
package cn.tallenia.spark_core.gas.tasks

import net.minecraft.world.phys.Vec3
import kotlin.math.atan2

internal fun yawTo(from: Vec3, to: Vec3): Float {
    val delta = to.subtract(from)
    return (atan2(delta.z, delta.x) * 57.295776f - 90.0).toFloat()
}
