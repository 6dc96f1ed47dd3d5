package cn.tallenia.spark_core.animation.predictik

import net.minecraft.world.phys.Vec3

/**
 * PredictIK 支撑足规划状态。
 */
data class PlannedFootstep(
    val effectorId: EffectorId,
    var supportId: String? = null,
    var targetGround: Vec3? = null,
    var profileVersion: Long = Long.MIN_VALUE,
    var assignmentGeneration: Long = Long.MIN_VALUE,
    var preferredForwardDistance: Double? = null
)
