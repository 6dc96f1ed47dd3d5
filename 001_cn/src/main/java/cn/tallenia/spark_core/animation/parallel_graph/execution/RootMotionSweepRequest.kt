package cn.tallenia.spark_core.animation.parallel_graph.execution

import net.minecraft.world.entity.LivingEntity
import net.minecraft.world.phys.Vec3

/**
 * 根位移扫掠请求。
 */
data class RootMotionSweepRequest(
    val entity: LivingEntity? = null,
    val start: Vec3? = null,
    val delta: Vec3,
    val collisionMask: Int = 3,
    val debugLabel: String = ""
)
