/*
 * Holds a landmark point, which may be null, with any warnings from evaluating it.
 */
package cn.tallenia.spark_core.animation.ik.virtual

import net.minecraft.world.phys.Vec3

data class VirtualLandmarkResult(
    val point: Vec3?,
    val warnings: List<VirtualIkWarning> = emptyList()
)
