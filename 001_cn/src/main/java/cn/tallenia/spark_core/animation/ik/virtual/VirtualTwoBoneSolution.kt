/*
 * Holds the solved root, mid and tip positions, the segment lengths and any warnings.
 */
package cn.tallenia.spark_core.animation.ik.virtual

import net.minecraft.world.phys.Vec3

data class VirtualTwoBoneSolution(
    val root: Vec3,
    val mid: Vec3,
    val tip: Vec3,
    val upperLength: Double,
    val lowerLength: Double,
    val warnings: List<VirtualIkWarning> = emptyList()
)
