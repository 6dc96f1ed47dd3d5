/*
 * Immutable snapshot of a chain's joints, pole, bend-plane normal, measured lengths and collected
 * warnings.
 */
package cn.tallenia.spark_core.animation.ik.virtual

import net.minecraft.world.phys.Vec3

data class VirtualIkPreparedChain(
    val root: Vec3,
    val mid: Vec3,
    val tip: Vec3,
    val poleDir: Vec3,
    val planeNormal: Vec3,
    val upperLength: Double,
    val lowerLength: Double,
    val warnings: List<VirtualIkWarning> = emptyList(),
)
