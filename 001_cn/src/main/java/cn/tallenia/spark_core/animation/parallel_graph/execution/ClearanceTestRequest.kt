package cn.tallenia.spark_core.animation.parallel_graph.execution

import cn.tallenia.spark_core.animation.parallel_graph.data.CapsuleSnapshot
import net.minecraft.world.entity.LivingEntity
import net.minecraft.world.phys.Vec3

/**
 * Holds the inputs for one clearance test: a required center, optional entity, capsule and half
 * extents, a collision mask defaulting to 3, and a debug label.
 */
data class ClearanceTestRequest(
    val entity: LivingEntity? = null,
    val capsule: CapsuleSnapshot? = null,
    val center: Vec3,
    val halfExtents: Vec3? = null,
    val collisionMask: Int = 3,
    val debugLabel: String = "",
)
