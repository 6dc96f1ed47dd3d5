/*
 * Mutable start and end world positions of a step, both null until assigned.
 */
package cn.tallenia.spark_core.animation.predictik

import net.minecraft.world.phys.Vec3

data class StepEndpoints(
    var startWorld: Vec3? = null,
    var endWorld: Vec3? = null
)
