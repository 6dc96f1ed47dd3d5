/*
 * Holds one frame's inputs as a single immutable value object with no logic of its own.
 */
package cn.tallenia.spark_core.animation.predictik

import net.minecraft.world.phys.Vec3

/**
 * Only forwardDirWorld has no default; every other field falls back to null, false, an empty
 * collection or LOCOMOTION, so a caller can set just the fields one frame needs.
 */
data class PredictIkPlannerFrameInput(
    val runtime: PredictIkEffectorRuntime? = null,
    val startGround: Vec3? = null,
    val currentFootWorld: Vec3? = null,
    val forwardDirWorld: Vec3,
    val preferredForwardDistance: Double? = null,
    val wantsSwing: Boolean = false,
    val keepAlive: Boolean = false,
    val otherRuntimes: Collection<PredictIkEffectorRuntime> = emptyList(),
    val bodyPlan: PredictIkBodyPlan? = null,
    val effectors: Map<EffectorId, PredictIkPlannerEffectorFrameInput> = emptyMap(),
    val preferredLeadEffectorId: EffectorId? = null,
    val mode: PredictIkPlannerMode = PredictIkPlannerMode.LOCOMOTION,
    val rootWorld: Vec3? = null,
    val moveIntentWorld: Vec3? = null,
    val bodyVelocityWorld: Vec3? = null,
    val bodyCenterOfMassWorld: Vec3? = null,
    val supportContactsWorld: Map<EffectorId, Vec3> = emptyMap(),
)
