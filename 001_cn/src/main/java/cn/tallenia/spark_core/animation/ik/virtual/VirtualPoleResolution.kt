/*
 * Holds a pole direction, an optional pole point and the warnings gathered while resolving them.
 */
package cn.tallenia.spark_core.animation.ik.virtual

import net.minecraft.world.phys.Vec3

data class VirtualPoleResolution(
    val poleDir: Vec3,
    val polePoint: Vec3?,
    val warnings: List<VirtualIkWarning> = emptyList()
)
