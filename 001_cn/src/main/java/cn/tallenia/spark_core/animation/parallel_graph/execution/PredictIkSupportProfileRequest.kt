/*
 * Bundles the inputs for a support-profile query: ground anchor, forward direction and sampling
 * settings. The entity may be null, and the config defaults to a new instance.
 */
package cn.tallenia.spark_core.animation.parallel_graph.execution

import cn.tallenia.spark_core.animation.predictik.PredictIkSampleReplica
import net.minecraft.world.entity.LivingEntity
import net.minecraft.world.phys.Vec3

data class PredictIkSupportProfileRequest(
    val entity: LivingEntity? = null,
    val anchorGround: Vec3,
    val forwardDirWorld: Vec3,
    val config: PredictIkSampleReplica.Config = PredictIkSampleReplica.Config()
)
