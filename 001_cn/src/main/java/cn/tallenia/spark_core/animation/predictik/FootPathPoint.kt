/*
 * A sampled foot path point with world position and optional normal.
 */
package cn.tallenia.spark_core.animation.predictik

import net.minecraft.world.phys.Vec3

data class FootPathPoint(
    val t: Float,
    val pointWorld: Vec3,
    val normalWorld: Vec3? = null
)
