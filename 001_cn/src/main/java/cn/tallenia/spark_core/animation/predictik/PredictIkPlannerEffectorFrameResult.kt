package cn.tallenia.spark_core.animation.predictik

import net.minecraft.world.phys.Vec3

/**
 * 规划器对单个肢端本帧的稳定输出。
 *
 * 这里表达的仍然是“支持段 + 目标地面 + 稳定性”这类规划语义，
 * 而不是最终骨骼旋转。
 */
data class PredictIkPlannerEffectorFrameResult(
    val effectorId: EffectorId,
    val support: SupportSegment?,
    val targetGround: Vec3?,
    val rebuildReason: String?,
    val blockedSupportIds: Set<String> = emptySet(),
    val selection: PredictIkSupportSelection? = null,
    val canLift: Boolean = true,
    val stability: PredictIkStabilityEvaluation? = null,
    val assignmentGeneration: Long = Long.MIN_VALUE,
    val pathVersion: Long = Long.MIN_VALUE,
    val mode: PredictIkPlannerMode = PredictIkPlannerMode.LOCOMOTION,
)
