/*
 * Holds one stability check's outcome: a state, a reason and whether lifting is allowed, with
 * optional geometry defaulting to empty sets, lists or null.
 */
package cn.tallenia.spark_core.animation.predictik

import net.minecraft.world.phys.Vec3

data class PredictIkStabilityEvaluation(
    val state: PredictIkStabilityState,
    val reason: String,
    val canLift: Boolean,
    val candidateLiftedEffectorId: EffectorId? = null,
    val groundedEffectorIds: Set<EffectorId> = emptySet(),
    val contactPolygon: List<Vec3> = emptyList(),
    val bodyCenterOfMassWorld: Vec3? = null,
    val distanceToSupportPolygon: Double? = null,
)
