/*
 * Bundles the inputs for one predicted step path: ground anchor, launch position, forward
 * direction and sampling settings. The entity and target ground may be null.
 */
package cn.tallenia.spark_core.animation.parallel_graph.execution

import cn.tallenia.spark_core.animation.predictik.PredictIkSampleReplica
import net.minecraft.world.entity.LivingEntity
import net.minecraft.world.phys.Vec3

data class PredictIkStepPathRequest(
    val entity: LivingEntity? = null,
    val anchorGround: Vec3,
    val launchWorld: Vec3,
    val forwardDirWorld: Vec3,
    val targetGround: Vec3? = null,
    val config: PredictIkSampleReplica.Config = PredictIkSampleReplica.Config()
)
