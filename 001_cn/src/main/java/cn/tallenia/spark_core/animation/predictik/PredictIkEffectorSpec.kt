/*
 * Immutable description of one IK effector: its identity, optional side and bone names, local
 * offsets for rest and scanning, and links to grouped, neighbouring or paired effectors. Every
 * field but effectorId has a default.
 */
package cn.tallenia.spark_core.animation.predictik

import net.minecraft.world.phys.Vec3

/**
 * laneMask defaults to Int.MAX_VALUE, so every bit except the sign bit is set.
 */
data class PredictIkEffectorSpec(
    val effectorId: EffectorId,
    val side: LegSide? = null,
    val role: PredictIkEffectorRole = PredictIkEffectorRole.FOOT,
    val attachmentBone: String? = null,
    val ikTargetBone: String? = null,
    val restOffsetLocal: Vec3 = Vec3.ZERO,
    val scanOriginOffsetLocal: Vec3 = Vec3.ZERO,
    val scanDirectionBiasLocal: Vec3 = Vec3.ZERO,
    val laneMask: Int = Int.MAX_VALUE,
    val priority: Int = 0,
    val pairGroup: String? = null,
    val phaseGroup: String? = null,
    val neighborIds: Set<EffectorId> = emptySet(),
    val diagonalIds: Set<EffectorId> = emptySet(),
    val horizontalPairId: EffectorId? = null,
    val searchProfileId: String? = null,
    val defaultPreferredDistance: Double? = null
)
