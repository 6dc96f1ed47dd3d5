/*
 * Immutable ground-probe inputs: a required origin, an optional entity, and defaulted distances,
 * walkable normal Y, collision mask and label.
 */
package cn.tallenia.spark_core.animation.parallel_graph.execution

import net.minecraft.world.entity.LivingEntity
import net.minecraft.world.phys.Vec3

data class GroundProbeRequest(
    val entity: LivingEntity? = null,
    val origin: Vec3,
    val upDistance: Double = 0.25,
    val downDistance: Double = 2.0,
    val walkableNormalY: Double = 0.70,
    val collisionMask: Int = 3,
    val debugLabel: String = ""
)
