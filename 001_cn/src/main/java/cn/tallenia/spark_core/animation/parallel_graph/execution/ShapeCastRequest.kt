package cn.tallenia.spark_core.animation.parallel_graph.execution

import cn.tallenia.spark_core.animation.parallel_graph.data.CapsuleSnapshot
import net.minecraft.world.entity.LivingEntity
import net.minecraft.world.phys.Vec3

/**
 * 扫掠检测请求。
 */
data class ShapeCastRequest(
    val entity: LivingEntity? = null,
    val capsule: CapsuleSnapshot? = null,
    val start: Vec3,
    val delta: Vec3,
    val collisionMask: Int = 3,
    val debugLabel: String = ""
)
