/*
 * Input for a stair probe: an optional entity, the world move direction, the forward probe
 * distance and the allowed step-height range.
 */
package cn.tallenia.spark_core.animation.parallel_graph.execution

import net.minecraft.world.entity.LivingEntity
import net.minecraft.world.phys.Vec3

data class StairProbeRequest(
    val entity: LivingEntity? = null,
    val moveDirWorld: Vec3,
    val forwardProbe: Double,
    val minStepHeight: Double,
    val maxStepHeight: Double
)
