package cn.tallenia.spark_core.animation.predictik

import net.minecraft.world.phys.Vec3

/**
 * A stretch of walkable ground along the forward probe line, from distance [startS] to [endS],
 * at height [supportY]. [laneMask] holds one bit per lane that may use it; all bits by default.
 */
data class SupportSegment(
    val supportId: String,
    val startS: Double,
    val endS: Double,
    val supportY: Double,
    val centerGround: Vec3,
    val normalWorld: Vec3? = null,
    val clearance: Double? = null,
    val laneMask: Int = Int.MAX_VALUE,
)
