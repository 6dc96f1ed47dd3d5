/*
 * Immutable headroom-test inputs with every field defaulted; entity and capsule may be null and
 * extraHeight defaults to zero.
 */
package cn.tallenia.spark_core.animation.parallel_graph.execution

import cn.tallenia.spark_core.animation.parallel_graph.data.CapsuleSnapshot
import net.minecraft.world.entity.LivingEntity

data class HeadroomTestRequest(
    val entity: LivingEntity? = null,
    val capsule: CapsuleSnapshot? = null,
    val extraHeight: Double = 0.0,
    val collisionMask: Int = 3,
    val debugLabel: String = ""
)
