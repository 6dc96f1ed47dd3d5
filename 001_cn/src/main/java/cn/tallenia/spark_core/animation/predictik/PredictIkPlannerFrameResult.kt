package cn.tallenia.spark_core.animation.predictik

import net.minecraft.world.phys.Vec3

/**
 * IK planner output for one frame, including per-effector results.
 */
data class PredictIkPlannerFrameResult(
    val effectorId: EffectorId,
    val support: SupportSegment?,
    val targetGround: Vec3?,
    val rebuildReason: String?,
    val blockedSupportIds: Set<String> = emptySet(),
    val selection: PredictIkSupportSelection? = null,
    val orderedEffectorIds: List<EffectorId> = emptyList(),
    val canLift: Boolean = true,
    val stability: PredictIkStabilityEvaluation? = null,
    val assignmentGeneration: Long = Long.MIN_VALUE,
    val pathVersion: Long = Long.MIN_VALUE,
    val mode: PredictIkPlannerMode = PredictIkPlannerMode.LOCOMOTION,
    val resultsByEffector: Map<EffectorId, PredictIkPlannerEffectorFrameResult> = emptyMap()
)
