package cn.tallenia.spark_core.animation.parallel_graph.execution

import net.minecraft.world.entity.LivingEntity
import net.minecraft.world.phys.Vec3

/**
 * 动画输出点向表面贴合请求。
 */
data class ProjectToSurfaceRequest(
    val entity: LivingEntity? = null,
    val point: Vec3,
    val direction: Vec3,
    val distance: Double = 2.0,
    val walkableOnly: Boolean = false,
    val walkableNormalY: Double = 0.7,
    val collisionMask: Int = 3,
    val debugLabel: String = ""
)
