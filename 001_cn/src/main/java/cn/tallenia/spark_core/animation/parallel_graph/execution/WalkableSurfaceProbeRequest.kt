/*
 * Holds the settings for one surface probe: an optional entity, a start point and forward
 * direction, and defaults for distance, sample count, vertical reach, slope threshold and mask.
 */
package cn.tallenia.spark_core.animation.parallel_graph.execution

import net.minecraft.world.entity.LivingEntity
import net.minecraft.world.phys.Vec3

data class WalkableSurfaceProbeRequest(
    val entity: LivingEntity? = null,
    val origin: Vec3,
    val forwardDir: Vec3,
    val distance: Double = 1.0,
    val samples: Int = 3,
    val upDistance: Double = 0.25,
    val downDistance: Double = 2.0,
    val walkableNormalY: Double = 0.7,
    val collisionMask: Int = 0b11,
    val debugLabel: String = ""
)
