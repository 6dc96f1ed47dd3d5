package cn.tallenia.spark_core.animation.parallel_graph.execution

import net.minecraft.world.entity.LivingEntity
import net.minecraft.world.phys.Vec3

/**
 * 线段扫描请求。
 */
data class RaycastRequest(
    val entity: LivingEntity? = null,
    val start: Vec3,
    val end: Vec3,
    val collisionMask: Int = 3,
    val debugLabel: String = ""
)
